// Stand-in for the gateway's Kafka execution context: one request of a connection, its
// attributes, and the response actions the gateway runs once the broker has answered.
package com.mineza.stubs.kafka;

import com.mineza.stubs.el.SpelTemplateEngine;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class KafkaContext implements KafkaExecutionContext {
    private final KafkaConnection connection;
    private final KafkaPrincipal principal;
    private final KafkaMessage request;
    private final KafkaMessage response = new KafkaMessage(null);
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<Function<KafkaExecutionContext, Completable>> responseActions = new ArrayList<>();
    private final TemplateEngine templateEngine = new SpelTemplateEngine(() -> Map.of("context", Map.of("attributes", attributes)));

    public KafkaContext(KafkaConnection connection, KafkaPrincipal principal, AbstractRequest request) {
        this.connection = connection;
        this.principal = principal;
        this.request = new KafkaMessage(request);
    }

    @Override
    public ApiKeys apiKey() {
        return request.<AbstractRequest>delegate().apiKey();
    }

    @Override
    public Completable interruptWith(AbstractResponse response) {
        return Completable.error(new Interrupted(null, response));
    }

    @Override
    public Completable interruptWith(Errors errors) {
        return Completable.error(new Interrupted(errors, null));
    }

    @Override
    public KafkaConnectionContext connectionContext() {
        return connection;
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        return templateEngine;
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
    public KafkaPrincipal principal() {
        return principal;
    }

    @Override
    public KafkaMessage request() {
        return request;
    }

    @Override
    public KafkaMessage response() {
        return response;
    }

    @Override
    public void addActionOnResponse(Function<KafkaExecutionContext, Completable> action) {
        responseActions.add(action);
    }

    /**
     * What the gateway does with the broker's answer: the registered actions, in order.
     */
    public Completable respond(AbstractResponse answer) {
        response.delegate(answer);
        return Completable.concat(responseActions.stream().map(action -> Completable.defer(() -> action.apply(this))).toList());
    }

    /**
     * The request was ended by a policy, with an error or with a response built for the client.
     */
    public static class Interrupted extends RuntimeException {
        private final Errors errors;
        private final transient AbstractResponse response;

        public Interrupted(Errors errors, AbstractResponse response) {
            super(errors != null ? errors.name() : response.toString());
            this.errors = errors;
            this.response = response;
        }

        public Errors errors() {
            return errors;
        }

        public AbstractResponse response() {
            return response;
        }
    }
}
