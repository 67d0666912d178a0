/*
 * Used for CREATE_TOPICS: for each created topic, checks DESCRIBE_CONFIGS on its name and, where
 * that is denied, blanks the configuration details, returning whether any topic was altered.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.CreateTopicsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Hides the configuration of created topics whose configs the client is not allowed to describe.
 */
public class CreateTopicsResponseUpdateStrategy implements ResponseUpdateStrategy<CreateTopicsResponse> {

  @Override
  public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
    CreateTopicsResponseData.CreatableTopicResultCollection topics = castResponse(ctx).data().topics();

    // A null collection means nothing to rewrite.
    if (topics == null) {
      return false;
    }

    AtomicBoolean updated = new AtomicBoolean(false);

    topics.forEach(topic -> {
      // The name checked against the ACLs comes from TopicHelper, which receives both the topic
      // name and topic id with the context.
      Action action = Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.TOPIC, TopicHelper.getTopicName(topic.name(), topic.topicId(), ctx));

      if (!Authorizer.isAuthorized(configuredAuthorization, action, ctx)) {
        // Sets the config error code and replaces configs, partition count and replication factor
        // with an empty list and -1 placeholders, so the topic creation result stays while its
        // settings are hidden.
        topic.setTopicConfigErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
        topic.setConfigs(Collections.emptyList());
        topic.setNumPartitions(-1);
        topic.setReplicationFactor((short) -1);

        updated.set(true);
      }
    });

    return updated.get();
  }
}
