// Stand-in for the gateway's API: a Kafka policy run on each request of a connection.
package io.gravitee.gateway.reactive.api.policy.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface KafkaPolicy {
    String id();

    Completable onRequest(KafkaExecutionContext ctx);
}
