/*
 * Authorizes an offset commit: the caller needs READ on the consumer group, then READ on each
 * topic in the request. If the group is refused, the request is rejected at once with a group
 * error response. If every topic is refused, a complete error response is built and thrown. If
 * only some are refused, they are removed from the request so the broker sees only the allowed
 * ones, and a response action adds per-partition TOPIC_AUTHORIZATION_FAILED entries for them to
 * the broker's reply. Request and response are edited in place, and each edit is followed by
 * notifyChange.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import static com.mineza.policy.kafka.acl.authorizer.Action.create;
import static com.mineza.policy.kafka.acl.authorizer.Authorizer.isAuthorized;
import static org.apache.kafka.common.protocol.Errors.GROUP_AUTHORIZATION_FAILED;
import static org.apache.kafka.common.protocol.Errors.TOPIC_AUTHORIZATION_FAILED;
import static org.apache.kafka.common.resource.ResourceType.GROUP;
import static org.apache.kafka.common.resource.ResourceType.TOPIC;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitRequestData.OffsetCommitRequestTopic;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetCommitResponseData.OffsetCommitResponsePartition;
import org.apache.kafka.common.message.OffsetCommitResponseData.OffsetCommitResponseTopic;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetCommitResponse;

public class OffsetCommitAuthorizeStrategy implements AuthorizeStrategy<OffsetCommitRequest, OffsetCommitResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {

        OffsetCommitRequest request = castRequest(ctx);
        OffsetCommitRequestData offsetCommitRequestData = request.data();

        // The group is checked before any topic, so topics of a refused group are never examined.
        // The error response is derived from the request itself, with the default throttle time.
        if (!isAuthorized(authorizations, create(AclOperation.READ, GROUP, offsetCommitRequestData.groupId()), ctx)) {
            throw AclException.create(
                GROUP_AUTHORIZATION_FAILED,
                List.of(offsetCommitRequestData.groupId()),
                request.getErrorResponse(AuthorizeStrategy.DEFAULT_THROTTLE_MS, GROUP_AUTHORIZATION_FAILED.exception())
            );
        }

        List<OffsetCommitRequestTopic> topics = offsetCommitRequestData.topics();

        // The filter keeps the request's order and the same topic objects, so equals and removeAll
        // below can match them against the request's own list.
        List<OffsetCommitRequestTopic> unauthorizedTopics = topics
            .stream()
            .filter(offsetCommitRequestTopic ->
                !isAuthorized(authorizations, create(AclOperation.READ, TOPIC, offsetCommitRequestTopic.name()), ctx)
            )
            .toList();

        if (!unauthorizedTopics.isEmpty()) {
            // Each refused topic becomes a response topic with one entry per requested partition.
            // Example: topic t with partitions 0 and 2 gives response topic t holding partitions 0
            // and 2, both set to the topic-authorization error code.
            List<OffsetCommitResponseTopic> unauthorizedResponseTopics = unauthorizedTopics
                .stream()
                .map(topic -> {
                    var responseTopic = new OffsetCommitResponseTopic();
                    responseTopic.setName(topic.name());
                    var responsePartitions = topic
                        .partitions()
                        .stream()
                        .map(partition ->
                            new OffsetCommitResponsePartition()
                                .setPartitionIndex(partition.partitionIndex())
                                .setErrorCode(TOPIC_AUTHORIZATION_FAILED.code())
                        )
                        .toList();
                    responseTopic.setPartitions(responsePartitions);
                    return responseTopic;
                })
                .toList();

            // Every topic is refused: answer directly with an error response.
            if (unauthorizedTopics.equals(topics)) {
                // The refused list is an ordered subsequence of the request topics, so the lists
                // are equal only when every topic failed. Example: [a, b] with both refused
                // matches, but [a] refused from [a, b] does not.
                OffsetCommitResponseData responseData = new OffsetCommitResponseData();
                responseData.setTopics(unauthorizedResponseTopics);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                throw AclException.create(
                    TOPIC_AUTHORIZATION_FAILED,
                    responseData.topics().stream().map(OffsetCommitResponseTopic::name).toList(),
                    new OffsetCommitResponse(responseData)
                );
            }

            // Only allowed topics remain in the request sent to the broker, and notifyChange
            // signals that the request data was modified.
            topics.removeAll(unauthorizedTopics);

            ctx.request().notifyChange();

            // Add the refused topics back to the broker's response.
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    // Runs after the broker answers and appends the prebuilt error topics, so the
                    // client gets a result for every topic it sent.
                    var response = castResponse(responseCtx);
                    OffsetCommitResponseData responseData = response.data();
                    responseData.topics().addAll(unauthorizedResponseTopics);
                    responseCtx.response().notifyChange();
                })
            );
        }
    }
}
