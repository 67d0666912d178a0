// Stand-in for the gateway's API: what lives across the requests of one Kafka connection.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;

public interface KafkaConnectionContext {
    String id();

    <T> T getInternalAttribute(String name);

    void setInternalAttribute(String name, Object value);

    TopicIdentityRegistry topicIdentityRegistry();
}
