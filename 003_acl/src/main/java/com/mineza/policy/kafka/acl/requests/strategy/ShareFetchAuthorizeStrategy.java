package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ShareFetchRequestData;
import org.apache.kafka.common.message.ShareFetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ShareFetchRequest;
import org.apache.kafka.common.requests.ShareFetchResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a ShareFetchRequest.
 * The ShareFetchRequest is sent by a consumer to fetch messages from a topic.
 */
public class ShareFetchAuthorizeStrategy implements AuthorizeStrategy<ShareFetchRequest, ShareFetchResponse> {

    /**
     * This method is responsible for authorizing a ShareFetchRequest.
     * It first checks if the group ID in the request is not null and is authorized.
     * If it is not authorized, it throws an AclException.
     * Then it checks each topic in the request.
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
        ShareFetchRequest request = castRequest(ctx);

        if (request.data().groupId() != null
                && !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()), ctx)) {
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, List.of(request.data().groupId()),
                    request.getErrorResponse(AuthorizeStrategy.DEFAULT_THROTTLE_MS, Errors.GROUP_AUTHORIZATION_FAILED.exception())
            );
        }

        // As in ShareAcknowledge, a topic UUID with no known name counts as unauthorized.
        List<ShareFetchRequestData.FetchTopic> unauthorizedTopics = request.data().topics().stream().
                filter(topic -> {
                    String topicName = TopicHelper.getTopicNameByUuid(topic.topicId(), ctx);
                    if (topicName == null) {
                        return true;
                    }
                    return !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.TOPIC, topicName), ctx);
                }).toList();
        // Check if the client is authorized to read the topic.
        // It checks each topic in the request topics and returns an error response for unauthorized topics.
        if (!unauthorizedTopics.isEmpty()) {
            // The partition-level TOPIC_AUTHORIZATION_FAILED entries are prepared now, because the
            // request topics are removed further down.
            List<ShareFetchResponseData.ShareFetchableTopicResponse> unauthorizedTopicResponses = unauthorizedTopics.stream()
                    .map(topic -> {
                        ShareFetchResponseData.ShareFetchableTopicResponse topicResponse = new ShareFetchResponseData.ShareFetchableTopicResponse();
                        topicResponse.setTopicId(topic.topicId());
                        topicResponse.setPartitions(topic.partitions().stream()
                                .map(partition -> ShareFetchResponse.partitionResponse(partition.partitionIndex(), Errors.TOPIC_AUTHORIZATION_FAILED))
                                .toList());
                        return topicResponse;
                    })
                    .toList();


            // List equality holds only when every topic was filtered out, in the same order, which
            // means nothing is left to forward.
            if (unauthorizedTopics.equals(request.data().topics())) {
                ShareFetchResponseData responseData = new ShareFetchResponseData();
                responseData.setResponses(unauthorizedTopicResponses);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                // Unlike ShareAcknowledge, the failure reports topic UUIDs rather than names.
                throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED,
                        unauthorizedTopics.stream().map(ShareFetchRequestData.FetchTopic::topicId).map(Uuid::toString).toList(),
                        new ShareFetchResponse(responseData)
                );
            }

            // Only the denied topics are removed. The rest are forwarded, and the broker's reply
            // is then completed with the denied entries.
            request.data().topics().removeIf(unauthorizedTopics::contains);
            ctx.request().notifyChange();
            ctx.addActionOnResponse(ctxResponse -> Completable.fromRunnable(() -> {
                ShareFetchResponse response = castResponse(ctxResponse);
                response.data().responses().addAll(unauthorizedTopicResponses);
                ctxResponse.response().notifyChange();
            }));
        }
    }
}
