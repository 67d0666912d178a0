/*
 * Enforces DESCRIBE on every topic named in a ListOffsets request. Topics that fail the check get
 * synthetic per-partition error entries with timestamp -1 and offset -1. If every topic fails, the
 * request is rejected by throwing an AclException that carries a complete error response.
 * Otherwise the refused topics are removed from the request in place, the request change is
 * notified, and a response action appends the prepared error entries. The client then still sees
 * one entry per requested topic.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ListOffsetsRequestData;
import org.apache.kafka.common.message.ListOffsetsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ListOffsetsRequest;
import org.apache.kafka.common.requests.ListOffsetsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class ListOffsetsAuthorizeStrategy implements AuthorizeStrategy<ListOffsetsRequest, ListOffsetsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // All later steps read and mutate this request's data, including the topics list that is
        // later trimmed in place.
        ListOffsetsRequest listOffsetsRequest = castRequest(ctx);
        // DESCRIBE operation on TOPIC resource, for each individual <topic-name>
        List<ListOffsetsRequestData.ListOffsetsTopic> topics = listOffsetsRequest.data().topics();

        // The filter keeps the request order, which matters for the equals check below. An empty
        // topics list yields an empty result, and the method returns without doing anything.
        var unauthorizedTopics = topics
            .stream()
            .filter(offsetsTopic -> {
                return !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, offsetsTopic.name()), ctx);
            })
            .toList();

        // When every topic is authorized, no request change is made and no response action is
        // registered.
        if (!unauthorizedTopics.isEmpty()) {
            var unauthorizedTopicResponses = unauthorizedTopics
                .stream()
                .map(offsetsTopic -> {
                    // Each partition of a refused topic keeps its index and gets the
                    // TOPIC_AUTHORIZATION_FAILED code. For example, topic "t" with partitions 0
                    // and 1 becomes two partition responses carrying that code.
                    var topicResponse = new ListOffsetsResponseData.ListOffsetsTopicResponse();
                    topicResponse.setName(offsetsTopic.name());

                    topicResponse.setPartitions(
                        offsetsTopic
                            .partitions()
                            .stream()
                            .map(
                                partition ->
                                    new ListOffsetsResponseData.ListOffsetsPartitionResponse()
                                        .setPartitionIndex(partition.partitionIndex())
                                        .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                                        .setTimestamp(-1)
                                        .setOffset(-1)
                            )
                            .toList()
                    );

                    return topicResponse;
                })
                .toList();

            // List equality is element-wise and in order. Because the filter kept the original
            // order, equality holds exactly when every requested topic was refused, and in that
            // case nothing is left to forward.
            if (unauthorizedTopics.equals(topics)) {
                var responseData = new ListOffsetsResponseData();
                responseData.setTopics(unauthorizedTopicResponses);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                throw AclException.create(
                    Errors.TOPIC_AUTHORIZATION_FAILED,
                    unauthorizedTopics.stream().map(ListOffsetsRequestData.ListOffsetsTopic::name).toList(),
                    new ListOffsetsResponse(responseData)
                );
            }

            // If a client is provided with a mixture of authorised and unauthorised <topic-name>'s,
            // the broker will strip out any unauthorised TOPIC resources from the request
            topics.removeAll(unauthorizedTopics);
            // The request has been changed in place, so the change is notified for the trimmed
            // request to take effect.
            ctx.request().notifyChange();

            // The client is still provided with the error code of TOPIC_AUTHORIZATION_FAILED for each requested TOPIC resource
            // So re-add onto response offsets
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    ListOffsetsResponse response = castResponse(responseCtx);
                    ListOffsetsResponseData updatedResponseData = response.data();
                    // The responses were built before the request was trimmed. Appending them
                    // restores an entry for each refused topic. For example, for a request of "a"
                    // and "b" with "b" refused, only "a" is forwarded, and "b" is added back with
                    // the error code.
                    updatedResponseData.topics().addAll(unauthorizedTopicResponses);
                    responseCtx.response().notifyChange();
                })
            );
        }
    }
}
