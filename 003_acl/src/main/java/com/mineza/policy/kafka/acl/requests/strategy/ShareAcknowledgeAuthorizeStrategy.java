package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ShareAcknowledgeRequestData;
import org.apache.kafka.common.message.ShareAcknowledgeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ShareAcknowledgeRequest;
import org.apache.kafka.common.requests.ShareAcknowledgeResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a ShareAcknowledgeRequest.
 * The ShareAcknowledgeRequest is sent by a client to acknowledge that it has processed a certain message.
 */
public class ShareAcknowledgeAuthorizeStrategy implements AuthorizeStrategy<ShareAcknowledgeRequest, ShareAcknowledgeResponse> {

    /**
     * This method is responsible for authorizing a ShareAcknowledgeRequest.
     * If the group ID in the request is not null, it checks if the group ID in the request is authorized.
     * If it is not, it throws an AclException.
     * Then it checks each topic in the request.
     * For each topic, it checks if the topic name is known and authorized.
     * For the unauthorized topics, it builds responses with a topic authorization failed error code.
     * If all topics are unauthorized, it throws an AclException.
     * Otherwise, it removes the unauthorized topics from the request and adds them to the response.
     *
     * @param ctx            The KafkaExecutionContext that represents the message being processed.
     * @param authorizations The list of authorizations to use for checking permissions.
     * @throws AclException If the user is not authorized to perform some action.
     */
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        ShareAcknowledgeRequest request = castRequest(ctx);

        // A null group ID skips the group check and goes straight to the per-topic checks.
        if (request.data().groupId() != null
                && !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()), ctx)) {
            // A denied group fails the whole request, before any topic is looked at.
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, List.of(request.data().groupId()),
                    request.getErrorResponse(AuthorizeStrategy.DEFAULT_THROTTLE_MS, Errors.GROUP_AUTHORIZATION_FAILED.exception())
            );
        }

        // Topics are identified by UUID, so each one is resolved to a name before its ACL can be
        // checked.
        List<ShareAcknowledgeRequestData.AcknowledgeTopic> unauthorizedTopics = request.data().topics().stream()
                .filter(acknowledgeTopic -> {
                    String topicName = TopicHelper.getTopicNameByUuid(acknowledgeTopic.topicId(), ctx);
                    // A UUID that cannot be resolved to a name is treated as unauthorized, so it
                    // is removed from the request rather than forwarded.
                    if (topicName == null) {
                        return true;
                    }
                    return !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.TOPIC, topicName), ctx);
                })
                .toList();
        // Check if the client is authorized to read the topic.
        // It checks each topic in the request topics and returns an error response for unauthorized topics.

        if (!unauthorizedTopics.isEmpty()) {
            // These responses are built before the request is modified, while the partitions of
            // the rejected topics are still available.
            List<ShareAcknowledgeResponseData.ShareAcknowledgeTopicResponse> unauthorizedTopicResponses = unauthorizedTopics.stream()
                    .map(acknowledgeTopic -> {
                        ShareAcknowledgeResponseData.ShareAcknowledgeTopicResponse acknowledgeTopicResponse = new ShareAcknowledgeResponseData.ShareAcknowledgeTopicResponse();
                        acknowledgeTopicResponse.setTopicId(acknowledgeTopic.topicId());
                        acknowledgeTopicResponse.setPartitions(
                                acknowledgeTopic.partitions().stream()
                                        .map(partition -> new ShareAcknowledgeResponseData.PartitionData()
                                                .setPartitionIndex(partition.partitionIndex())
                                                .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code()))
                                        .toList()
                        );
                        return acknowledgeTopicResponse;
                    })
                    .toList();

            // Comparing sizes works only because the unauthorized list is a filtered subset of the
            // request topics. For example, 3 topics with 3 unauthorized means none would be
            // forwarded, so the request fails here.
            if (unauthorizedTopics.size() == request.data().topics().size()) {
                ShareAcknowledgeResponseData responseData = new ShareAcknowledgeResponseData();
                responseData.setResponses(unauthorizedTopicResponses);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                // The names are looked up again from the UUIDs, so a topic that could not be
                // resolved shows up as null in this list.
                throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED, unauthorizedTopics.stream()
                        .map(acknowledgeTopic -> TopicHelper.getTopicNameByUuid(acknowledgeTopic.topicId(), ctx))
                        .toList(),
                        new ShareAcknowledgeResponse(responseData)
                );
            }

            // The request must be narrowed and change-notified before it is forwarded, or the
            // broker would still receive the denied topics.
            request.data().topics().removeAll(unauthorizedTopics);
            ctx.request().notifyChange();
            // The denied entries are merged back into the broker's reply, so the client gets a
            // result for every topic it sent.
            ctx.addActionOnResponse(ctxResponse -> Completable.fromRunnable(() -> {
                ShareAcknowledgeResponse response = castResponse(ctxResponse);
                response.data().responses().addAll(unauthorizedTopicResponses);
                ctxResponse.response().notifyChange();
            }));
        }
    }
}
