/*
 * Authorizes a produce request in two stages. If the records are transactional, the transactional
 * id must be non-null and hold WRITE. Then each topic needs WRITE. If every topic is refused, an
 * exception is thrown with the topic names only, and no prebuilt response. If only some are
 * refused, they are removed from the request before it reaches the broker, and a response action
 * appends per-partition TOPIC_AUTHORIZATION_FAILED entries for them to the broker's produce
 * response.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import static com.mineza.policy.kafka.acl.authorizer.Action.create;
import static com.mineza.policy.kafka.acl.authorizer.Authorizer.isAuthorized;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ProduceRequestData.TopicProduceData;
import org.apache.kafka.common.message.ProduceRequestData.TopicProduceDataCollection;
import org.apache.kafka.common.message.ProduceResponseData.PartitionProduceResponse;
import org.apache.kafka.common.message.ProduceResponseData.TopicProduceResponse;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.resource.ResourceType;

public class ProduceAuthorizeStrategy implements AuthorizeStrategy<ProduceRequest, ProduceResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        ProduceRequest produceRequest = castRequest(ctx);

        // Verify transaction Id for transactional records
        if (RequestUtils.hasTransactionalRecords(produceRequest)) {
            // Only transactional records need this check.
            String transactionalId = produceRequest.data().transactionalId();
            // A null transactional id is refused without consulting the authorizations. The
            // exception then carries that null id.
            if (
                transactionalId == null ||
                !isAuthorized(authorizations, create(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, transactionalId), ctx)
            ) {
                throw AclException.create(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, transactionalId);
            }
        }

        // Verify the topics to be produced
        TopicProduceDataCollection topicData = produceRequest.data().topicData();
        // Topics are matched by name, and the filtered list holds the request's own topic objects.
        List<TopicProduceData> unauthorizedTopics = topicData
            .stream()
            .filter(topicProduceData ->
                !isAuthorized(authorizations, create(AclOperation.WRITE, ResourceType.TOPIC, topicProduceData.name()), ctx)
            )
            .toList();

        // Example: 3 topics with 2 refused skips the throw, and only those 2 are stripped. With
        // all 3 refused, the sizes match and containsAll confirms it, so the request ends here.
        if (!unauthorizedTopics.isEmpty()) {
            // Stop the flow only if all topics must be refuse.
            if (produceRequest.data().topicData().size() == unauthorizedTopics.size()) {
                if (produceRequest.data().topicData().containsAll(unauthorizedTopics)) {
                    // The exception carries the error and the refused topic names only.
                    throw AclException.create(
                        Errors.TOPIC_AUTHORIZATION_FAILED,
                        unauthorizedTopics.stream().map(TopicProduceData::name).toList()
                    );
                }
            }

            // Each refused topic gets one response per partition it tried to write, with the error
            // code, the error message and the partition index.
            List<TopicProduceResponse> unauthorizedTopicProduceResponses = unauthorizedTopics
                .stream()
                .map(topicProduceData -> {
                    TopicProduceResponse topicProduceResponse = new TopicProduceResponse();
                    List<PartitionProduceResponse> partitionResponses = topicProduceData
                        .partitionData()
                        .stream()
                        .map(partitionProduceData -> {
                            PartitionProduceResponse partitionResponse = new PartitionProduceResponse();
                            partitionResponse.setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code());
                            partitionResponse.setErrorMessage(Errors.TOPIC_AUTHORIZATION_FAILED.message());
                            partitionResponse.setIndex(partitionProduceData.index());
                            return partitionResponse;
                        })
                        .toList();
                    topicProduceResponse.setName(topicProduceData.name());
                    topicProduceResponse.setPartitionResponses(partitionResponses);
                    return topicProduceResponse;
                })
                .toList();

            // The refused topics are removed, so the broker receives records only for allowed
            // topics. notifyChange marks the request as modified.
            topicData.removeAll(unauthorizedTopics);
            ctx.request().notifyChange();

            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    // After the broker answers, the prebuilt entries are appended to its
                    // responses, so every topic the client sent gets a result.
                    ProduceResponse produceResponse = castResponse(responseCtx);
                    produceResponse.data().responses().addAll(unauthorizedTopicProduceResponses);
                    responseCtx.response().notifyChange();
                })
            );
        }
    }
}
