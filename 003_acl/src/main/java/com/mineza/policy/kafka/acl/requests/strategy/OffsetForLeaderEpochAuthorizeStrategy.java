/*
 * Authorizes an OffsetsForLeaderEpoch request. A caller with CLUSTER_ACTION on the cluster passes
 * without any topic check. Otherwise each topic needs DESCRIBE. If all topics are refused, a
 * response with a per-partition TOPIC_AUTHORIZATION_FAILED result is thrown. If only some are,
 * they are stripped from the request and their results are appended to the broker's reply once it
 * arrives.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import static com.mineza.policy.kafka.acl.authorizer.Action.create;
import static com.mineza.policy.kafka.acl.authorizer.Authorizer.isAuthorized;
import static com.mineza.policy.kafka.acl.authorizer.Authorizer.isAuthorizedByResourceTypeAndOperation;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.OffsetForLeaderTopic;
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.OffsetForLeaderTopicCollection;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResultCollection;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.OffsetsForLeaderEpochRequest;
import org.apache.kafka.common.requests.OffsetsForLeaderEpochResponse;
import org.apache.kafka.common.resource.ResourceType;

public class OffsetForLeaderEpochAuthorizeStrategy
    implements AuthorizeStrategy<OffsetsForLeaderEpochRequest, OffsetsForLeaderEpochResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Check if user can do it at Cluster level.
        if (isAuthorizedByResourceTypeAndOperation(authorizations, create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER), ctx)) {
            // Cluster permission ends the check early. The request is left unchanged and no
            // response action is registered.
            return;
        }

        // The request is cast only after the cluster check fails, since only the topic checks need
        // it.
        OffsetsForLeaderEpochRequest request = castRequest(ctx);

        OffsetForLeaderTopicCollection topics = request.data().topics();
        // Each topic needs DESCRIBE. The filter keeps the request's order and the same objects,
        // which removeAll below relies on.
        List<OffsetForLeaderTopic> unauthorizedTopics = topics
            .stream()
            .filter(topic -> !isAuthorized(authorizations, create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.topic()), ctx))
            .toList();

        if (!unauthorizedTopics.isEmpty()) {
            // For each refused topic, every requested partition gets an EpochEndOffset with only
            // its partition index and the error code set; its other fields keep their defaults.
            List<OffsetForLeaderTopicResult> unauthorizedTopicResult = unauthorizedTopics
                .stream()
                .map(topic -> {
                    List<EpochEndOffset> partitionResults = topic
                        .partitions()
                        .stream()
                        .map(partition -> {
                            EpochEndOffset partitionResult = new EpochEndOffset();
                            partitionResult.setPartition(partition.partition());
                            partitionResult.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                            return partitionResult;
                        })
                        .toList();
                    OffsetForLeaderTopicResult responseTopic = new OffsetForLeaderTopicResult();
                    responseTopic.setTopic(topic.topic());
                    responseTopic.setPartitions(partitionResults);

                    return responseTopic;
                })
                .toList();

            // Every topic is refused: answer directly with an error response.
            if (unauthorizedTopics.equals(topics.stream().toList())) {
                // Reached only when the ordered copy of the request topics equals the refused
                // list, so every topic failed. The results are wrapped in a new result collection
                // because the response data holds a collection type, not a List.
                OffsetForLeaderEpochResponseData responseData = new OffsetForLeaderEpochResponseData();
                responseData.setTopics(new OffsetForLeaderTopicResultCollection(unauthorizedTopicResult.iterator()));
                throw AclException.create(
                    Errors.TOPIC_AUTHORIZATION_FAILED,
                    topics.stream().map(OffsetForLeaderTopic::topic).toList(),
                    new OffsetsForLeaderEpochResponse(responseData)
                );
            }

            // Refused topics are removed from the request collection, so the broker answers only
            // for allowed topics.
            topics.removeAll(unauthorizedTopics);

            ctx.request().notifyChange();

            // The error results added after the broker answers are placed in a collection only
            // here, because the branch that wraps them in a collection throws before this action
            // is registered.
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    var response = castResponse(responseCtx);
                    OffsetForLeaderEpochResponseData responseData = response.data();

                    responseData.topics().addAll(unauthorizedTopicResult);

                    responseCtx.response().notifyChange();
                })
            );
        }
    }
}
