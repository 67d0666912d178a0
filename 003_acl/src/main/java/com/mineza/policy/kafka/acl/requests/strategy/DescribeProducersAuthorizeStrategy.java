/*
 * Enforces DESCRIBE on each topic in a DescribeProducers request. Each denied topic becomes a
 * response entry holding one TOPIC_AUTHORIZATION_FAILED partition per requested partition index.
 * If every topic is denied, authorize throws with a full response built from those entries. If
 * only some are denied, it removes them from the request, flags the change and registers a
 * response action that appends the entries to the upstream reply. When all topics pass, nothing is
 * changed and no response action is registered.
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
import org.apache.kafka.common.message.DescribeProducersRequestData;
import org.apache.kafka.common.message.DescribeProducersResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeProducersRequest;
import org.apache.kafka.common.requests.DescribeProducersResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeProducersAuthorizeStrategy implements AuthorizeStrategy<DescribeProducersRequest, DescribeProducersResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DescribeProducersRequestData data = castRequest(ctx).data();

        // The filter keeps the original TopicRequest objects in request order, so the later equals
        // check holds exactly when none passed. An empty topic list yields nothing denied.
        List<DescribeProducersRequestData.TopicRequest> unauthorizedTopics = data
            .topics()
            .stream()
            .filter(topic ->
                !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.name()), ctx)
            )
            .toList();

        if (!unauthorizedTopics.isEmpty()) {
            // Unauthorized topics are reported back with each requested partition failing
            List<DescribeProducersResponseData.TopicResponse> unauthorizedResponseTopics = unauthorizedTopics
                .stream()
                .map(topic -> {
                    DescribeProducersResponseData.TopicResponse responseTopic = new DescribeProducersResponseData.TopicResponse();
                    responseTopic.setName(topic.name());
                    // Example: a denied topic asking for partitions 0 and 2 yields two partition
                    // entries, 0 and 2, each with the authorization error. A topic listing no
                    // partitions yields an entry with an empty partition list.
                    responseTopic.setPartitions(topic.partitionIndexes().stream()
                        .map(partitionIndex -> new DescribeProducersResponseData.PartitionResponse()
                            .setPartitionIndex(partitionIndex)
                            .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code()))
                        .toList());
                    return responseTopic;
                })
                .toList();

            if (unauthorizedTopics.equals(data.topics())) {
                // All topics are unauthorized, we directly return an error
                DescribeProducersResponseData responseData = new DescribeProducersResponseData();
                responseData.setTopics(unauthorizedResponseTopics);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                // The exception gets only the topic names. The prebuilt response carries the
                // per-partition errors.
                throw AclException.create(
                    Errors.TOPIC_AUTHORIZATION_FAILED,
                    unauthorizedTopics.stream().map(DescribeProducersRequestData.TopicRequest::name).toList(),
                    new DescribeProducersResponse(responseData)
                );
            } else {
                // Only some topics are unauthorized, we remove them from the request
                data.topics().removeAll(unauthorizedTopics);
                // Flagged after removeAll so the gateway sees the request with the denied topics
                // gone.
                ctx.request().notifyChange();

                // We add the unauthorized topics to the response at the end
                ctx.addActionOnResponse(responseCtx ->
                    Completable.fromRunnable(() -> {
                        DescribeProducersResponse response = castResponse(responseCtx);
                        DescribeProducersResponseData responseData = response.data();
                        // The denied entries are appended after the upstream topics.
                        responseData.topics().addAll(unauthorizedResponseTopics);
                        // Flags the response as modified once the denied entries are appended
                        // after the upstream topics.
                        responseCtx.response().notifyChange();
                    })
                );
            }
        }
    }
}
