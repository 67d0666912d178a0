package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ShareGroupHeartbeatResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ShareGroupHeartbeatRequest;
import org.apache.kafka.common.requests.ShareGroupHeartbeatResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a ShareGroupHeartbeatRequest.
 * The ShareGroupHeartbeatRequest is sent by a consumer to keep its session alive.
 */
public class ShareGroupHeartbeatAuthorizeStrategy implements AuthorizeStrategy<ShareGroupHeartbeatRequest, ShareGroupHeartbeatResponse> {

    /**
     * This method is responsible for authorizing a ShareGroupHeartbeatRequest.
     * It first checks if the group ID in the request is null. If it is, it returns without performing any checks.
     * If the group ID is not null, it checks if the group is authorized.
     * If the group is not authorized, it throws an AclException.
     * It then checks each topic in the request, unless the subscription is unchanged (null).
     * If any of the topics are not authorized, it throws an AclException.
     *
     * @param ctx            The KafkaExecutionContext that represents the message being processed.
     * @param authorizations The list of authorizations to use for checking permissions.
     * @throws AclException If the user is not authorized to perform some action.
     */
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        ShareGroupHeartbeatRequest request = castRequest(ctx);

        // A request with no group ID passes with no group or topic checks at all.
        if (request.data().groupId() == null) {
            return;
        }

        // The group check comes first, so a denied group is reported before any topic.
        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()), ctx)) {
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, List.of(request.data().groupId()),
                    request.getErrorResponse(AuthorizeStrategy.DEFAULT_THROTTLE_MS, Errors.GROUP_AUTHORIZATION_FAILED.exception())
            );
        }

        // A null subscription is unchanged since the last heartbeat, so there is no topic to check.
        if (request.data().subscribedTopicNames() == null) {
            return;
        }

        // Subscribed topics are checked with DESCRIBE, not READ.
        List<String> unauthorizedTopics = request.data().subscribedTopicNames().stream().filter(
                topicName -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topicName), ctx)
        ).toList();
        // Check if the client is authorized to describe the topic.
        // It checks each topic in the request topic names and returns an error response for unauthorized topics.
        if (!unauthorizedTopics.isEmpty()) {
            // A single denied topic fails the whole heartbeat, because the response has only one
            // top-level error code and no per-topic entries.
            ShareGroupHeartbeatResponseData responseData = new ShareGroupHeartbeatResponseData()
                    .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                    .setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
            throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED, unauthorizedTopics,
                    new ShareGroupHeartbeatResponse(responseData));
        }
    }

}
