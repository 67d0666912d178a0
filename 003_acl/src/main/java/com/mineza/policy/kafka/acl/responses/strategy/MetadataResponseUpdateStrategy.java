/*
 * Used for METADATA: from version 8, recomputes the requested cluster and topic
 * authorized-operation bitfields from the configured authorizations. At every version it then
 * removes topics the client may not describe, keeping those the broker already marked as
 * authorization failures. The result is true when either step changed the response.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Recomputes the cluster (versions 8 to 10) and topic (version 8 and above) authorized operations
 * from the configured ACLs, and removes the topics the client is not allowed to describe,
 * except those already failing with TOPIC_AUTHORIZATION_FAILED.
 */
public class MetadataResponseUpdateStrategy implements ResponseUpdateStrategy<MetadataResponse> {

    @Override
    public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
      MetadataRequest request = ctx.request().delegate();
      MetadataResponse response = castResponse(ctx);

      MetadataResponseData.MetadataResponseTopicCollection topics = response.data().topics();

      // Atomic holder so the topic lambda below can record a change.
      AtomicBoolean updated = new AtomicBoolean(false);

      // Below version 8 neither bitfield is touched and only the topic removal runs.
      if (request.version() >= 8) {

        // The cluster field exists in versions 8 to 10 only, matching the class comment.
        if (request.version() <= 10 && request.data().includeClusterAuthorizedOperations()) {

          boolean isAuthorized = Authorizer.isAuthorizedByResourceTypeAndOperation(
              configuredAuthorization,
              Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
              ctx
          );

          // Falls back to 0 when cluster DESCRIBE is denied, so no other cluster operation is
          // advertised.
          int authorizedOperations = isAuthorized ? Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.CLUSTER) : 0;

          if (authorizedOperations != response.data().clusterAuthorizedOperations()) {
            response.data().setClusterAuthorizedOperations(authorizedOperations);
            updated.set(true);
          }
        }

        // Bitfields are computed for all topics before the removal below, so topics that are later
        // dropped are also evaluated here.
        if (request.data().includeTopicAuthorizedOperations()) {

          topics.forEach(topic -> {
            int topicAuthorizedOperations =
                Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.TOPIC, topic.name());

            if (topicAuthorizedOperations != topic.topicAuthorizedOperations()) {
              topic.setTopicAuthorizedOperations(topicAuthorizedOperations);
              updated.set(true);
            }
          });
        }
      }

      // Topics already failing with TOPIC_AUTHORIZATION_FAILED are kept so the client still sees
      // that error. The ACL check uses the name from TopicHelper, while the bitfields above use
      // topic.name() directly.
      boolean topicsUpdated = topics.removeIf(topic -> {
        Action action = Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, TopicHelper.getTopicName(topic.name(), topic.topicId(), ctx));

        return topic.errorCode() != Errors.TOPIC_AUTHORIZATION_FAILED.code() &&
            !Authorizer.isAuthorized(configuredAuthorization, action, ctx);
      });

      // Both steps have already run, so the short-circuit here skips no work.
      return updated.get() || topicsUpdated;
    }
}
