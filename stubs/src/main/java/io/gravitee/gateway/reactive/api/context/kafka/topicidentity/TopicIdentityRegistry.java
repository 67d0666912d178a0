// Stand-in for the gateway's API: the topics of a connection, found by id.
package io.gravitee.gateway.reactive.api.context.kafka.topicidentity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.Uuid;

public class TopicIdentityRegistry {
    private final Map<Uuid, TopicIdentity> topics = new ConcurrentHashMap<>();

    public void register(Uuid id, String name) {
        topics.put(id, new TopicIdentity(id, name));
    }

    public Optional<TopicIdentity> findById(Uuid id) {
        return Optional.ofNullable(topics.get(id));
    }
}
