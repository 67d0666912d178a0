/*
 * Enforces DELETE rights per topic on a DeleteRecords request. Topics that the configured
 * authorizations reject are turned into topic results in which every partition carries
 * TOPIC_AUTHORIZATION_FAILED. If all topics are rejected, these results are thrown inside an
 * AclException with a ready-made response. Otherwise the rejected topics are removed from the
 * request and their results are appended to the broker's response afterwards. A request whose
 * topics all pass is forwarded unchanged.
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
import org.apache.kafka.common.message.DeleteRecordsRequestData;
import org.apache.kafka.common.message.DeleteRecordsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteRecordsRequest;
import org.apache.kafka.common.requests.DeleteRecordsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DeleteRecordsAuthorizeStrategy implements AuthorizeStrategy<DeleteRecordsRequest, DeleteRecordsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DeleteRecordsRequest request = castRequest(ctx);
        List<DeleteRecordsRequestData.DeleteRecordsTopic> topics = request.data().topics();
        // Only the topic name is checked, not its partitions, so a denied topic is denied for
        // every partition it lists.
        List<DeleteRecordsRequestData.DeleteRecordsTopic> unauthorizedTopics = topics
            .stream()
            .filter(
                deleteRecordsTopic ->
                    !Authorizer.isAuthorized(
                        authorizations,
                        Action.create(AclOperation.DELETE, ResourceType.TOPIC, deleteRecordsTopic.name()),
                        ctx
                    )
            )
            .toList();

        if (!unauthorizedTopics.isEmpty()) {
            // Mirrors each denied topic partition by partition, so a topic t listing partitions 0
            // and 2 yields a result with two partition entries, 0 and 2, each carrying the error
            // code.
            List<DeleteRecordsResponseData.DeleteRecordsTopicResult> unauthorizedTopicResults = unauthorizedTopics
                .stream()
                .map(
                    topic -> {
                        List<DeleteRecordsResponseData.DeleteRecordsPartitionResult> deleteRecordsPartitionResults = topic
                            .partitions()
                            .stream()
                            .map(
                                deleteRecordsPartition ->
                                    new DeleteRecordsResponseData.DeleteRecordsPartitionResult()
                                        .setPartitionIndex(deleteRecordsPartition.partitionIndex())
                                        .setLowWatermark(-1L)
                                        .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                            )
                            .toList();
                        DeleteRecordsResponseData.DeleteRecordsTopicResult result = new DeleteRecordsResponseData.DeleteRecordsTopicResult();
                        result.setName(topic.name());
                        result.setPartitions(
                            new DeleteRecordsResponseData.DeleteRecordsPartitionResultCollection(
                                deleteRecordsPartitionResults.iterator()
                            )
                        );

                        return result;
                    }
                )
                .toList();

            // Stream order matches request order and filtering removes only allowed topics, so
            // equal lists mean nothing was allowed.
            if (unauthorizedTopics.equals(topics)) {
                // Every topic is unauthorized: return an error response without broker call
                DeleteRecordsResponseData responseData = new DeleteRecordsResponseData();
                responseData.setTopics(new DeleteRecordsResponseData.DeleteRecordsTopicResultCollection(unauthorizedTopicResults.iterator()));
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                throw AclException.create(
                    Errors.TOPIC_AUTHORIZATION_FAILED,
                    unauthorizedTopics.stream().map(DeleteRecordsRequestData.DeleteRecordsTopic::name).toList(),
                    new DeleteRecordsResponse(responseData)
                );
            } else {
                // Some topics are authorized: send the filtered request and merge with the error response
                topics.removeAll(unauthorizedTopics);
                // topics is the request's own list, emptied of denied entries in place just above;
                // this flag makes the edited request the one sent on.
                ctx.request().notifyChange();

                // Executed against the broker's response: appends the prebuilt denied results
                // after the broker's own topic results and flags the response as changed so the
                // merged version reaches the client.
                ctx.addActionOnResponse(
                    responseCtx ->
                        Completable.fromRunnable(
                            () -> {
                                DeleteRecordsResponse response = castResponse(responseCtx);
                                DeleteRecordsResponseData responseData = response.data();
                                responseData.topics().addAll(unauthorizedTopicResults);
                                responseCtx.response().notifyChange();
                            }
                        )
                );
            }
        }
    }
}
