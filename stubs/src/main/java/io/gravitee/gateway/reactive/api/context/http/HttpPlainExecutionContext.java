// Stand-in for the gateway's API: the HTTP execution context handed to an HttpPolicy.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;

import java.util.function.Function;

public interface HttpPlainExecutionContext extends HttpExecutionContext {
    HttpRequest request();

    Completable interruptWith(ExecutionFailure failure);

    Metrics metrics();

    <T> T getInternalAttribute(String name);

    void setInternalAttribute(String name, Object value);

    /**
     * The same attribute map as setInternalAttribute.
     */
    void putInternalAttribute(String name, Object value);

    TemplateEngine getTemplateEngine();

    <T> T getComponent(Class<T> componentClass);

    /**
     * Registers an action the gateway runs once the backend has answered.
     */
    void addActionOnResponse(HttpPolicy policy, Function<HttpPlainExecutionContext, Completable> action);
}
