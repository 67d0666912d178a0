/*
 * Enforces DESCRIBE on topics in a DescribeTopicPartitions request, in two modes. With an empty
 * topic list, the request passes unchanged, and a response action later removes each returned
 * topic the caller may not describe. With named topics, authorize checks each name. If all are
 * denied, it throws with a prebuilt error response. If some are denied, it strips them from the
 * request and appends error entries to the upstream reply. Topics are matched by name throughout,
 * and nothing is registered when all named topics pass.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.DescribeTopicPartitionsRequestData;
import org.apache.kafka.common.message.DescribeTopicPartitionsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeTopicPartitionsRequest;
import org.apache.kafka.common.requests.DescribeTopicPartitionsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeTopicPartitionsAuthorizeStrategy implements AuthorizeStrategy<DescribeTopicPartitionsRequest, DescribeTopicPartitionsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DescribeTopicPartitionsRequestData data = castRequest(ctx).data();

        if (data.topics().isEmpty()) {
            // All topics are requested
            // We need to filter unauthorized topics in the response
            ctx.addActionOnResponse(ctxResponse -> Completable.fromRunnable(() -> removeUnauthorizedTopics(ctxResponse, authorizations)));
        } else {
            // Names are taken in request order, so the equals check against the requested names
            // below holds exactly when no name passed.
            List<String> unauthorizedTopicNames = data
                .topics()
                .stream()
                .map(DescribeTopicPartitionsRequestData.TopicRequest::name)
                .filter(topicName ->
                    !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topicName), ctx)
                )
                .toList();

            if (!unauthorizedTopicNames.isEmpty()) {
                // Each denied topic gets the authorization error, the zero UUID as topic id, the
                // non-internal flag and no partitions, since nothing about it comes from upstream.
                List<DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopic> unauthorizedTopics = unauthorizedTopicNames
                    .stream()
                    .map(topicName ->
                        new DescribeTopicPartitionsResponseData
                            .DescribeTopicPartitionsResponseTopic()
                            .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                            .setName(topicName)
                            .setTopicId(Uuid.ZERO_UUID)
                            .setIsInternal(false)
                            .setPartitions(List.of())
                    )
                    .toList();

                if (
                    unauthorizedTopicNames.equals(
                        data.topics().stream().map(DescribeTopicPartitionsRequestData.TopicRequest::name).toList()
                    )
                ) {
                    // All topics are unauthorized, so we directly return an error
                    DescribeTopicPartitionsResponseData responseData = new DescribeTopicPartitionsResponseData();
                    // The topics field uses the response's own collection type, so the entries are
                    // copied into one through its iterator constructor.
                    responseData.setTopics(
                        new DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopicCollection(
                            unauthorizedTopics.iterator()
                        )
                    );
                    responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                    throw AclException.create(
                        Errors.TOPIC_AUTHORIZATION_FAILED,
                        unauthorizedTopicNames,
                        new DescribeTopicPartitionsResponse(responseData)
                    );
                } else {
                    // Only some topics are unauthorized, we remove them from the request
                    data.topics().removeIf(topic -> unauthorizedTopicNames.contains(topic.name()));
                    ctx.request().notifyChange();

                    // We add the unauthorized topics to the response at the end
                    ctx.addActionOnResponse(ctxResponse ->
                        Completable.fromRunnable(() -> {
                            DescribeTopicPartitionsResponse response = castResponse(ctxResponse);
                            // The denied entries go after the topics that upstream returned, and
                            // then the response is flagged.
                            response.data().topics().addAll(unauthorizedTopics);
                            ctxResponse.response().notifyChange();
                        })
                    );
                }
            }
        }
    }

    /**
     * Removes from a received response each topic the caller may not DESCRIBE. It flags the
     * response only when removeIf reports a removal, so a fully authorized response stays
     * unflagged.
     */
    public void removeUnauthorizedTopics(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
        DescribeTopicPartitionsResponse response = castResponse(ctx);
        boolean hasChange = response
            .data()
            .topics()
            .removeIf(topic -> {
                Action action = Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.name());
                return !Authorizer.isAuthorized(configuredAuthorization, action, ctx);
            });
        if (hasChange) {
            ctx.response().notifyChange();
        }
    }
}
