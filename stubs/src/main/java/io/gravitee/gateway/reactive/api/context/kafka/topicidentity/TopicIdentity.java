// Stand-in for the gateway's API: a topic's id and name.
package io.gravitee.gateway.reactive.api.context.kafka.topicidentity;

import org.apache.kafka.common.Uuid;

public record TopicIdentity(Uuid id, String name) {}
