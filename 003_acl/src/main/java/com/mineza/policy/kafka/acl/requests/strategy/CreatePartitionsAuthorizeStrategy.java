/*
 * Checks ALTER on each topic in a create-partitions request. If all topics are refused,
 * AclException carries a complete local response. If only some are refused, they are removed from
 * the forwarded request and failure results for them are appended to the broker's reply. When
 * every topic passes, the request is forwarded untouched and no response action is added.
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
import org.apache.kafka.common.message.CreatePartitionsRequestData;
import org.apache.kafka.common.message.CreatePartitionsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.CreatePartitionsRequest;
import org.apache.kafka.common.requests.CreatePartitionsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class CreatePartitionsAuthorizeStrategy implements AuthorizeStrategy<CreatePartitionsRequest, CreatePartitionsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        CreatePartitionsRequest createPartitionsRequest = castRequest(ctx);

        CreatePartitionsRequestData.CreatePartitionsTopicCollection topics = createPartitionsRequest
                .data()
                .topics();

        // Keeps the request's own topic objects, in order, so they can be compared with and
        // removed from the collection below.
        List<CreatePartitionsRequestData.CreatePartitionsTopic> unauthorizedTopics = topics
                .stream()
                .filter(topic -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.ALTER, ResourceType.TOPIC, topic.name()), ctx))
                .toList();

        if (!unauthorizedTopics.isEmpty()) {

            // These results are built before the request is trimmed, because the removed topics'
            // names are needed later. Each one carries TOPIC_AUTHORIZATION_FAILED with its
            // standard message.
            List<CreatePartitionsResponseData.CreatePartitionsTopicResult> unauthorizedResponseTopics = unauthorizedTopics
                    .stream()
                    .map(topic -> {
                        CreatePartitionsResponseData.CreatePartitionsTopicResult responseTopic = new CreatePartitionsResponseData.CreatePartitionsTopicResult();
                        responseTopic.setName(topic.name());
                        responseTopic.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                        responseTopic.setErrorMessage(Errors.TOPIC_AUTHORIZATION_FAILED.message());

                        return responseTopic;
                    }).toList();

            // Equality holds only when every topic was refused, for example when topics x and y
            // are both refused. If one of two is refused, the code falls through to trimming.
            if (unauthorizedTopics.equals(topics.stream().toList())) {
                CreatePartitionsResponseData responseData = new CreatePartitionsResponseData();
                responseData.setResults(unauthorizedResponseTopics);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                CreatePartitionsResponse response = new CreatePartitionsResponse(responseData);

                throw AclException.create(Errors.TOPIC_AUTHORIZATION_FAILED, unauthorizedTopics.stream().map(CreatePartitionsRequestData.CreatePartitionsTopic::name).toList(), response);
            }

            // Removes the refused entries from the request's own collection; notifyChange then
            // makes the gateway send the trimmed request.
            topics.removeAll(unauthorizedTopics);
            ctx.request().notifyChange();

            // The appended results restore one entry per requested topic in the reply, with the
            // broker's results first and the refused ones after.
            ctx.addActionOnResponse(responseCtx -> Completable.fromRunnable(() -> {
                CreatePartitionsResponse response = castResponse(responseCtx);
                CreatePartitionsResponseData responseData = response.data();

                responseData.results().addAll(unauthorizedResponseTopics);

                responseCtx.response().notifyChange();
            }));
        }
    }
}
