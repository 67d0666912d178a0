// Stand-in for the gateway's HTTP execution context: attributes, request and response, metrics,
// warnings, components and the response actions the gateway runs after the backend.
package com.mineza.stubs.http;

import com.mineza.stubs.el.SpelTemplateEngine;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.api.context.http.HttpResponse;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.gravitee.resource.api.ResourceManager;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HttpContext implements HttpExecutionContext, HttpPlainExecutionContext {
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> internalAttributes = new HashMap<>();
    private final HttpRequest request = new HttpRequest();
    private final HttpResponse response = new HttpResponse();
    private final Metrics metrics = new Metrics();
    private final List<ExecutionWarn> warnings = new ArrayList<>();
    private final List<Function<HttpPlainExecutionContext, Completable>> responseActions = new ArrayList<>();
    private final TemplateEngine templateEngine = new SpelTemplateEngine(this::variables);
    private final ResourceManager resourceManager;

    public HttpContext(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    @Override
    public HttpResponse response() {
        return response;
    }

    @Override
    public Metrics metrics() {
        return metrics;
    }

    public List<ExecutionWarn> warnings() {
        return warnings;
    }

    @Override
    public void warnWith(ExecutionWarn warn) {
        warnings.add(warn);
    }

    @Override
    public Completable interruptWith(ExecutionFailure failure) {
        return Completable.error(new Interrupted(failure));
    }

    public Map<String, Object> attributes() {
        return attributes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInternalAttribute(String name) {
        return (T) internalAttributes.get(name);
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        setInternalAttribute(name, value);
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        return templateEngine;
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        // Only the resource manager can come back here, and any other class gives null, unlike the
        // gateway, which hands out every component it provides.
        return componentClass.isInstance(resourceManager) ? componentClass.cast(resourceManager) : null;
    }

    @Override
    public void addActionOnResponse(HttpPolicy policy, Function<HttpPlainExecutionContext, Completable> action) {
        // The policy argument is ignored in this stub; only the action is kept.
        responseActions.add(action);
    }

    /**
     * What the gateway does once the backend has answered: the registered actions, in order.
     */
    public Completable runResponseActions() {
        return Completable.concat(responseActions.stream().map(action -> Completable.defer(() -> action.apply(this))).toList());
    }

    /**
     * Templates here see only the request and response content, the response status and the
     * context attributes, unlike the gateway, which also exposes such things as headers and path.
     */
    private Map<String, Object> variables() {
        Map<String, Object> requestVariables = new HashMap<>();
        requestVariables.put("content", request.body().map(Buffer::toString).blockingGet());
        Map<String, Object> responseVariables = new HashMap<>();
        responseVariables.put("status", response.status());
        responseVariables.put("content", response.body().map(Buffer::toString).blockingGet());
        return Map.of("request", requestVariables, "response", responseVariables, "context", Map.of("attributes", attributes));
    }

    /**
     * The request was ended by a policy; the gateway answers with the failure.
     */
    public static class Interrupted extends RuntimeException {
        private final transient ExecutionFailure failure;

        public Interrupted(ExecutionFailure failure) {
            super(failure.message(), failure.cause());
            this.failure = failure;
        }

        public ExecutionFailure failure() {
            return failure;
        }
    }
}
