/*
 * Authorizes a consumer group heartbeat in two stages. READ on the group is checked first; if it
 * fails, AclException is thrown with a locally built GROUP_AUTHORIZATION_FAILED response and
 * topics are never examined. Then, if the heartbeat lists subscribed topic names, DESCRIBE is
 * checked on each one, and any refusal rejects the whole heartbeat with
 * TOPIC_AUTHORIZATION_FAILED. Nothing is trimmed and no response action is registered, so a
 * heartbeat either passes untouched or is answered locally.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ConsumerGroupHeartbeatResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatResponse;
import org.apache.kafka.common.resource.ResourceType;

public class ConsumerGroupHeartbeatAuthorizeStrategy implements AuthorizeStrategy<ConsumerGroupHeartbeatRequest, ConsumerGroupHeartbeatResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        ConsumerGroupHeartbeatRequest request = castRequest(ctx);

        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()), ctx)) {
            ConsumerGroupHeartbeatResponseData responseData = new ConsumerGroupHeartbeatResponseData()
                    .setErrorCode(Errors.GROUP_AUTHORIZATION_FAILED.code())
                    .setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, List.of(request.data().groupId()), new ConsumerGroupHeartbeatResponse(responseData));
        }

        // A null or empty subscription list skips the topic check entirely, so a heartbeat without
        // topics needs only group READ.
        if (request.data().subscribedTopicNames() != null && !request.data().subscribedTopicNames().isEmpty()) {
            List<String> unauthorizedTopics = request
                    .data()
                    .subscribedTopicNames()
                    .stream()
                    .filter(topicName -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topicName), ctx))
                    .toList();

            // A partial refusal is not split here: one refused topic out of three still fails the
            // request, and all refused names are passed to the exception.
            if (!unauthorizedTopics.isEmpty()) {
                ConsumerGroupHeartbeatResponseData responseData = new ConsumerGroupHeartbeatResponseData()
                        .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                        .setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED, unauthorizedTopics, new ConsumerGroupHeartbeatResponse(responseData));
            }
        }
    }
}
