/*
 * Resolves topic names for Kafka requests that may name a topic by UUID, looking ids up in the
 * connection's topic identity registry.
 */
package com.mineza.policy.kafka.acl.requests.helpers;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;

import org.apache.kafka.common.Uuid;

public class TopicHelper {

    /**
     * A null id returns the given name as is, and an id the registry doesn't know also falls back
     * to the given name.
     */
    public static String getTopicName(String topicName, Uuid topicId, KafkaExecutionContext context) {
        final TopicIdentityRegistry topicIdentityRegistry = context.connectionContext().topicIdentityRegistry();
        return topicId == null
            ? topicName
            : topicIdentityRegistry.findById(topicId).map(TopicIdentity::name).orElse(topicName);
    }

    /**
     * Returns null when the registry has no entry for the id, so callers must handle a missing
     * name.
     */
    public static String getTopicNameByUuid(Uuid topicId, KafkaExecutionContext context) {
        final TopicIdentityRegistry topicIdentityRegistry = context.connectionContext().topicIdentityRegistry();
        return topicIdentityRegistry.findById(topicId).map(TopicIdentity::name).orElse(null);
    }
}
