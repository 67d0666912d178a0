// Stand-in for the gateway's Kafka connection context: lives across the requests of one
// connection.
package com.mineza.stubs.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaConnection implements KafkaConnectionContext {
    private final String id = UUID.randomUUID().toString();
    private final Map<String, Object> internalAttributes = new ConcurrentHashMap<>();
    private final TopicIdentityRegistry topicIdentityRegistry = new TopicIdentityRegistry();

    @Override
    public String id() {
        return id;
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
    public TopicIdentityRegistry topicIdentityRegistry() {
        return topicIdentityRegistry;
    }
}
