/*
 * Authorizes an offset deletion: the caller needs DELETE on the group and READ on each listed
 * topic. If the group is refused, the request ends with an error response built from the request.
 * Refused topics are collected into a response builder. If all topics are refused, the built
 * response is thrown. Otherwise they are removed from the request and added to the broker's reply
 * by a response action.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import static com.mineza.policy.kafka.acl.authorizer.Action.create;
import static com.mineza.policy.kafka.acl.authorizer.Authorizer.isAuthorized;
import static org.apache.kafka.common.acl.AclOperation.DELETE;
import static org.apache.kafka.common.acl.AclOperation.READ;
import static org.apache.kafka.common.protocol.Errors.GROUP_AUTHORIZATION_FAILED;
import static org.apache.kafka.common.protocol.Errors.TOPIC_AUTHORIZATION_FAILED;
import static org.apache.kafka.common.resource.ResourceType.GROUP;
import static org.apache.kafka.common.resource.ResourceType.TOPIC;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.message.OffsetDeleteRequestData;
import org.apache.kafka.common.message.OffsetDeleteRequestData.OffsetDeleteRequestPartition;
import org.apache.kafka.common.message.OffsetDeleteRequestData.OffsetDeleteRequestTopic;
import org.apache.kafka.common.message.OffsetDeleteResponseData;
import org.apache.kafka.common.requests.OffsetDeleteRequest;
import org.apache.kafka.common.requests.OffsetDeleteResponse;

public class OffsetDeleteAuthorizeStrategy implements AuthorizeStrategy<OffsetDeleteRequest, OffsetDeleteResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        OffsetDeleteRequest offsetDeleteRequest = castRequest(ctx);
        OffsetDeleteRequestData data = offsetDeleteRequest.data();
        String groupId = data.groupId();

        // A refused group stops here, before any topic is checked. The error response uses the
        // default throttle time.
        if (!isAuthorized(authorizations, create(DELETE, GROUP, groupId), ctx)) {
            throw AclException.create(
                GROUP_AUTHORIZATION_FAILED,
                List.of(groupId),
                offsetDeleteRequest.getErrorResponse(AuthorizeStrategy.DEFAULT_THROTTLE_MS, GROUP_AUTHORIZATION_FAILED.exception())
            );
        }

        var topics = data.topics();
        // Topics need READ, not DELETE. The filter keeps the request's order and the same topic
        // objects.
        var unauthorizedTopics = topics
            .stream()
            .filter(topic -> !isAuthorized(authorizations, create(READ, TOPIC, topic.name()), ctx))
            .toList();

        if (!unauthorizedTopics.isEmpty()) {
            // For each refused topic, the builder records every requested partition index, taken
            // through partitionIndex, with TOPIC_AUTHORIZATION_FAILED.
            var responseBuilder = new OffsetDeleteResponse.Builder();
            unauthorizedTopics.forEach(topic ->
                responseBuilder.addPartitions(
                    topic.name(),
                    topic.partitions(),
                    OffsetDeleteRequestPartition::partitionIndex,
                    TOPIC_AUTHORIZATION_FAILED
                )
            );

            // Every topic is refused: answer directly with an error response.
            if (unauthorizedTopics.equals(topics.stream().toList())) {
                // The request topics are a collection, not a List, so they are copied into an
                // ordered list for the equality test. The test holds only when every topic was
                // refused. The throttle time is set on the built response's data before it is
                // thrown.
                var response = responseBuilder.build();
                response.data().setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                throw AclException.create(
                    TOPIC_AUTHORIZATION_FAILED,
                    unauthorizedTopics.stream().map(OffsetDeleteRequestTopic::name).toList(),
                    response
                );
            }

            // Refused topics are removed from the live request, so the broker is asked to delete
            // offsets only for allowed topics.
            topics.removeAll(unauthorizedTopics);

            ctx.request().notifyChange();

            // Add copies of the refused topics to the broker's response.
            ctx.addActionOnResponse(ctxResponse ->
                Completable.fromRunnable(() -> {
                    OffsetDeleteResponse response = castResponse(ctxResponse);
                    OffsetDeleteResponseData.OffsetDeleteResponseTopicCollection kafkaResponseTopics = response
                        .data()
                        .topics();
                    // The builder is built again after the broker answers. Each topic is added as
                    // a duplicate, so the broker's collection gets its own objects rather than
                    // those held by the built response.
                    responseBuilder.build().data().topics().forEach(t -> kafkaResponseTopics.add(t.duplicate()));

                    ctxResponse.response().notifyChange();
                })
            );
        }
    }
}
