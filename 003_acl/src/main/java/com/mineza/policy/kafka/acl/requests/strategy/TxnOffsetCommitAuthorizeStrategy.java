package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.TxnOffsetCommitRequestData;
import org.apache.kafka.common.message.TxnOffsetCommitResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.TxnOffsetCommitRequest;
import org.apache.kafka.common.requests.TxnOffsetCommitResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a TxnOffsetCommitRequest.
 * The TxnOffsetCommitRequest is sent by a producer to commit its offsets as part of a transaction.
 */
public class TxnOffsetCommitAuthorizeStrategy implements AuthorizeStrategy<TxnOffsetCommitRequest, TxnOffsetCommitResponse> {

    /**
     * This method is responsible for authorizing a TxnOffsetCommitRequest.
     * It checks if the transactional ID and group ID in the request are authorized.
     * If they are not, it throws an AclException.
     * It then checks each topic in the request.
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
        TxnOffsetCommitRequest request = castRequest(ctx);
        String transactionalId = request.data().transactionalId();
        String groupId = request.data().groupId();

        // The transactional ID is checked before the group, so a request denied on both reports
        // only the transactional ID failure.
        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, transactionalId), ctx)) {
            throw AclException.create(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, transactionalId);
        }

        // READ on the group is required to commit offsets, even though this request is sent by a
        // producer.
        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, groupId), ctx)) {
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, groupId);
        }

        // These topics are identified by name, so no UUID lookup is needed, unlike in the share
        // strategies.
        List<TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic> unauthorizedTopics = request.data().topics().stream()
                .filter(requestTopic -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.TOPIC, requestTopic.name()), ctx))
                .toList();

        // Check if the client is authorized to read the topic.
        if (!unauthorizedTopics.isEmpty()) {
            // The builder gathers the failed partitions once. It is used both for the
            // full-rejection response and for merging into the broker's reply later.
            TxnOffsetCommitResponse.Builder responseBuilder = new TxnOffsetCommitResponse.Builder();
            unauthorizedTopics.forEach(topic -> responseBuilder.addPartitions(
                    topic.name(),
                    topic.partitions(),
                    TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition::partitionIndex,
                    Errors.TOPIC_AUTHORIZATION_FAILED)
            );

            // If all topics are unauthorized, then return the response with topic authorization failed error code.
            if (unauthorizedTopics.equals(request.data().topics())) {
                // When every topic is denied, the broker is never contacted, and the client gets
                // only these failed partitions.
                TxnOffsetCommitResponse txnOffsetCommitResponse = responseBuilder.build();
                throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED, request.data().topics().stream().map(TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic::name).toList(),
                        txnOffsetCommitResponse);
            }

            // If not all topics are unauthorized, then remove all topics that are in unauthorizedTopics from the request.
            // When the response is received, add the failed entries of the unauthorized topics to the response.
            request.data().topics().removeAll(unauthorizedTopics);
            // The request is flagged as changed so that the trimmed topic list is the one actually
            // forwarded.
            ctx.request().notifyChange();
            ctx.addActionOnResponse(responseCtx -> Completable.fromRunnable(() -> {
                TxnOffsetCommitResponse response = castResponse(responseCtx);
                TxnOffsetCommitResponseData responseData = response.data();
                // The builder is rebuilt inside the response action, and the failed topics are
                // appended after the broker's own results.
                responseData.topics().addAll(responseBuilder.build().data().topics());
                responseCtx.response().notifyChange();
            }));
        }
    }
}
