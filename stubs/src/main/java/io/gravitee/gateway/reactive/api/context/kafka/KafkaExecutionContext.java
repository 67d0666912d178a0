// Stand-in for the gateway's API: the execution context of one Kafka request.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.el.TemplateEngine;
import io.reactivex.rxjava3.core.Completable;

import java.util.function.Function;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface KafkaExecutionContext {
    ApiKeys apiKey();

    /**
     * Ends the request: the client gets this response instead of the broker's.
     */
    Completable interruptWith(AbstractResponse response);

    /**
     * Ends the request: the client gets the request's error response for this error.
     */
    Completable interruptWith(Errors errors);

    KafkaConnectionContext connectionContext();

    TemplateEngine getTemplateEngine();

    <T> T getAttribute(String name);

    KafkaPrincipal principal();

    KafkaMessage request();

    KafkaMessage response();

    /**
     * Registers an action the gateway runs, in order, once the broker has answered.
     */
    void addActionOnResponse(Function<KafkaExecutionContext, Completable> action);
}
