/*
 * Authorizes AddPartitionsToTxn requests, whose shape depends on the protocol version. Version 4
 * and above needs CLUSTER_ACTION on the cluster, matched by resource type and operation only.
 * Below version 4 it checks WRITE on the transactional id, then WRITE on each requested topic. If
 * every topic is denied, the whole request is rejected with a prebuilt response. If only some are
 * denied, those topics are removed from the request before it is forwarded, and a response action
 * later adds TOPIC_AUTHORIZATION_FAILED results for them to the broker's reply.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.AddPartitionsToTxnRequestData;
import org.apache.kafka.common.message.AddPartitionsToTxnResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AddPartitionsToTxnRequest;
import org.apache.kafka.common.requests.AddPartitionsToTxnResponse;
import org.apache.kafka.common.resource.ResourceType;

public class AddPartitionsToTxnAuthorizeStrategy implements AuthorizeStrategy<AddPartitionsToTxnRequest, AddPartitionsToTxnResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        AddPartitionsToTxnRequest request = this.castRequest(ctx);

        // Version 4 and above takes only the cluster check; per-topic and transactional id checks
        // below apply to older versions.
        if (request.version() >= 4) {
            if (
                !Authorizer.isAuthorizedByResourceTypeAndOperation(
                    authorizations,
                    Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER),
                    ctx
                )
            ) {
                // No resource names are passed, and the rejection response is built by the request
                // itself for this error with the default throttle time.
                throw AclException.create(
                    Errors.CLUSTER_AUTHORIZATION_FAILED,
                    List.of(),
                    request.getErrorResponse(
                        AuthorizeStrategy.DEFAULT_THROTTLE_MS,
                        Errors.CLUSTER_AUTHORIZATION_FAILED.exception()
                    )
                );
            }
        } else {
            // Older versions carry a single transactional id and topic list in the v3-and-below
            // fields.
            String transactionalId = request.data().v3AndBelowTransactionalId();
            // A null or empty transactional id returns at once, so neither the transactional id
            // nor any topic is checked in that case.
            if (transactionalId == null || transactionalId.isEmpty()) {
                return;
            }

            if (
                !Authorizer.isAuthorized(
                    authorizations,
                    Action.create(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, transactionalId),
                    ctx
                )
            ) {
                // Every partition of every requested topic gets
                // TRANSACTIONAL_ID_AUTHORIZATION_FAILED, so the client sees the failure on each
                // partition it asked for.
                final AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection toTxnTopicResults = errorResponseForTopics(
                    request.data().v3AndBelowTopics(),
                    Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED
                );

                final AddPartitionsToTxnResponseData responseData = new AddPartitionsToTxnResponseData();
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                responseData.setResultsByTopicV3AndBelow(toTxnTopicResults);
                throw AclException.create(
                    Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED,
                    List.of(transactionalId),
                    new AddPartitionsToTxnResponse(responseData)
                );
            }

            // Flattens topics into one entry per topic-partition; a topic "a" with partitions 0
            // and 1 gives two entries, each checked against the same topic name "a".
            final List<TopicPartition> topicPartitions = AddPartitionsToTxnRequest.getPartitions(request.data().v3AndBelowTopics());

            // Get the partitions whose topic is not authorized for writing
            final List<TopicPartition> unauthorizedTopics = topicPartitions
                .stream()
                .filter(topic ->
                    !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.WRITE, ResourceType.TOPIC, topic.topic()), ctx)
                )
                .toList();

            if (!unauthorizedTopics.isEmpty()) {
                // Maps each denied partition to TOPIC_AUTHORIZATION_FAILED; the same map feeds
                // both the full rejection and the later merge into the broker's reply.
                final Map<TopicPartition, Errors> unauthorizedTopicsWithError = unauthorizedTopics
                    .stream()
                    .collect(Collectors.toMap(topicPartition -> topicPartition, topicPartition -> Errors.TOPIC_AUTHORIZATION_FAILED));

                // The filter keeps order, so the lists are equal only when every partition was
                // denied. Example: topics a (0,1) and b (0) both denied gives equal lists and a
                // full rejection; only a denied goes on to the partial path.
                if (unauthorizedTopics.equals(topicPartitions)) {
                    final AddPartitionsToTxnResponseData.AddPartitionsToTxnResult errorResponseForTransaction = AddPartitionsToTxnResponse.resultForTransaction(
                        transactionalId,
                        unauthorizedTopicsWithError
                    );
                    final AddPartitionsToTxnResponseData responseData = new AddPartitionsToTxnResponseData();
                    responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                    responseData.setResultsByTopicV3AndBelow(errorResponseForTransaction.topicResults());
                    throw AclException.create(
                        Errors.TOPIC_AUTHORIZATION_FAILED,
                        unauthorizedTopics.stream().map(TopicPartition::toString).toList(),
                        new AddPartitionsToTxnResponse(responseData)
                    );
                }

                // Removes denied topics by name; since the check depends only on the topic name,
                // all partitions of a denied topic are denied together and no allowed partition is
                // dropped.
                unauthorizedTopics.forEach(topic -> request.data().v3AndBelowTopics().removeIf(t -> t.name().equals(topic.topic())));
                // Signals that the request data was changed in place after the removal above.
                ctx.request().notifyChange();

                // Runs later on the broker's reply; it captures transactionalId and the error map
                // built above.
                ctx.addActionOnResponse(responseCtx ->
                    Completable.fromRunnable(() -> {
                        AddPartitionsToTxnResponse response = this.castResponse(responseCtx);
                        AddPartitionsToTxnResponseData responseData = response.data();
                        AddPartitionsToTxnResponseData.AddPartitionsToTxnResult partitionsToTxnResultToAdd =
                            AddPartitionsToTxnResponse.resultForTransaction(transactionalId, unauthorizedTopicsWithError);

                        // Copies the broker's topic results, appends copies of the denied topics'
                        // results, then sets the merged collection back, so the client gets a
                        // result for every topic it requested.
                        AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection topicResults = responseData.resultsByTopicV3AndBelow().duplicate();
                        topicResults.addAll(
                            partitionsToTxnResultToAdd
                                .topicResults()
                                .stream()
                                .map(AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult::duplicate)
                                .toList()
                        );
                        responseData.setResultsByTopicV3AndBelow(topicResults);
                        responseCtx.response().notifyChange();
                    })
                );
            }
        }
    }

    /**
     * Builds one result per requested topic, with every partition index carrying error code e; an
     * empty topic collection gives an empty result.
     */
    private AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection errorResponseForTopics(
        AddPartitionsToTxnRequestData.AddPartitionsToTxnTopicCollection topics,
        Errors e
    ) {
        AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection topicResults =
            new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection();
        for (AddPartitionsToTxnRequestData.AddPartitionsToTxnTopic topic : topics) {
            AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult topicResult =
                new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult().setName(topic.name());
            AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResultCollection partitionResult =
                new AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResultCollection();

            for (Integer partition : topic.partitions()) {
                partitionResult.add(
                    new AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResult().setPartitionIndex(partition).setPartitionErrorCode(e.code())
                );
            }
            topicResult.setResultsByPartition(partitionResult);
            topicResults.add(topicResult);
        }
        return topicResults;
    }
}
