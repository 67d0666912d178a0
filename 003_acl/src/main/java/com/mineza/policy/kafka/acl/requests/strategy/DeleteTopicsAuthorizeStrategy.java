/*
 * Decides which topics of a DeleteTopics request the caller may delete, where each topic is given
 * either by name or by topic id. Ids are resolved to names through TopicHelper. Each topic is then
 * judged on its DESCRIBE and DELETE topic rights, both of which a cluster-level DELETE right
 * overrides. Denied entries are collected as UnauthorizedTopic pairs of request entry and error
 * result. If every entry is denied, an AclException with a full error response is thrown;
 * otherwise the denied entries leave the request and their results are added to the broker's
 * response. Entries that set both or neither of name and id are never flagged and pass to the
 * broker as sent.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.TopicHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.DeleteTopicsRequestData;
import org.apache.kafka.common.message.DeleteTopicsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteTopicsRequest;
import org.apache.kafka.common.requests.DeleteTopicsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DeleteTopicsAuthorizeStrategy implements AuthorizeStrategy<DeleteTopicsRequest, DeleteTopicsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DeleteTopicsRequest deleteTopicsRequest = castRequest(ctx);
        List<DeleteTopicsRequestData.DeleteTopicState> topicsFromRequest = deleteTopicsRequest.data().topics();

        // Each request entry maps to an UnauthorizedTopic or to null; a null, meaning allowed or
        // malformed, is filtered out below.
        List<UnauthorizedTopic> unauthorizedResultsForTopic = topicsFromRequest
            .stream()
            .map(
                deleteTopicState -> {
                    // Entries are classed by whether a name is present, and the id is then
                    // compared with Uuid.ZERO_UUID to tell whether one was also given.
                    boolean specifiedByName = deleteTopicState.name() != null;
                    String topicName;

                    if (specifiedByName) {
                        if (!deleteTopicState.topicId().equals(Uuid.ZERO_UUID)) {
                            // Invalid case - at most one of topic_name and topic_id should be set.
                            return null;
                        }
                        topicName = deleteTopicState.name();
                    } else {
                        if (deleteTopicState.topicId().equals(Uuid.ZERO_UUID)) {
                            // Invalid case - neither topic name nor topicId set.
                            return null;
                        }
                        topicName = TopicHelper.getTopicNameByUuid(deleteTopicState.topicId(), ctx);
                        // An id the helper cannot map to a name is denied outright, with a null
                        // name and the id echoed back, before any ACL is checked.
                        if (topicName == null) {
                            return UnauthorizedTopic.create(null, deleteTopicState.topicId(), deleteTopicState);
                        }
                    }

                    // Evaluated for each entry; when it holds, both checks below pass without
                    // looking at topic ACLs.
                    boolean hasClusterAuth = Authorizer.isAuthorizedByResourceTypeAndOperation(
                        authorizations,
                        Action.create(AclOperation.DELETE, ResourceType.CLUSTER),
                        ctx
                    );
                    boolean authorizedToDescribe =
                        hasClusterAuth ||
                        Authorizer.isAuthorized(
                            authorizations,
                            Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topicName),
                            ctx
                        );
                    boolean authorizedToDelete =
                        hasClusterAuth ||
                        Authorizer.isAuthorized(
                            authorizations,
                            Action.create(AclOperation.DELETE, ResourceType.TOPIC, topicName),
                            ctx
                        );

                    if (specifiedByName) {
                        // Report unauthorized if we can't describe the topic or if we can describe but not delete it
                        if (!authorizedToDescribe) {
                            // Both denial branches build the same result, with the name echoed and
                            // a zero id. For example, a topic the caller can describe but not
                            // delete still gets TOPIC_AUTHORIZATION_FAILED.
                            return UnauthorizedTopic.create(topicName, Uuid.ZERO_UUID, deleteTopicState);
                        } else if (!authorizedToDelete) {
                            return UnauthorizedTopic.create(topicName, Uuid.ZERO_UUID, deleteTopicState);
                        }
                    } else {
                        // If we can delete the topic, the topic ID is in the response, so we've
                        // regained knowledge about the topic name
                        // If we can't, then it's not disclosed and therefore it's OK to not
                        // include the topic name in the result
                        if (!authorizedToDelete) {
                            // Id-based example: an id that resolves to topic orders, which may be
                            // described but not deleted, reports name orders together with its id;
                            // without DESCRIBE the name is left null.
                            return UnauthorizedTopic.create(authorizedToDescribe ? topicName : null, deleteTopicState.topicId(), deleteTopicState);
                        }
                    }
                    return null;
                }
            )
            .filter(Objects::nonNull)
            .toList();

        if (!unauthorizedResultsForTopic.isEmpty()) {
            List<DeleteTopicsRequestData.DeleteTopicState> unauthorizedTopicStates = unauthorizedResultsForTopic
                .stream()
                .map(UnauthorizedTopic::requestTopicState)
                .toList();

            // Mapped states keep request order and only denied entries survive the filter, so
            // equality means every entry was denied; a malformed entry, never flagged, makes the
            // lists differ.
            if (unauthorizedTopicStates.equals(topicsFromRequest)) {
                // Every topic is unauthorized: return an error response without broker call
                DeleteTopicsResponseData response = new DeleteTopicsResponseData()
                    .setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS)
                    .setResponses(
                        new DeleteTopicsResponseData.DeletableTopicResultCollection(
                            unauthorizedResultsForTopic.stream().map(UnauthorizedTopic::responseTopicResult).iterator()
                        )
                    );
                throw AclException.create(
                    Errors.TOPIC_AUTHORIZATION_FAILED,
                    unauthorizedResultsForTopic
                        .stream()
                        .map(r -> r.responseTopicResult.name() != null ? r.responseTopicResult.name() : r.responseTopicResult.topicId().toString())
                        .toList(),
                    new DeleteTopicsResponse(response)
                );
            } else {
                // Some topics are authorized: send the filtered request and merge with the error response
                topicsFromRequest.removeAll(unauthorizedTopicStates);
                // The request's topic list was stripped of denied states in place just above,
                // which removes every equal copy; this flags the edit so only the remaining
                // entries go to the broker.
                ctx.request().notifyChange();

                // Deferred until the broker replies: the denied results are appended to the
                // broker's responses so the client gets an answer for each entry it sent.
                ctx.addActionOnResponse(
                    responseCtx ->
                        Completable.fromRunnable(
                            () -> {
                                DeleteTopicsResponse response = castResponse(responseCtx);
                                DeleteTopicsResponseData responseData = response.data();

                                responseData
                                    .responses()
                                    .addAll(
                                        unauthorizedResultsForTopic.stream().map(UnauthorizedTopic::responseTopicResult).toList()
                                    );
                                responseCtx.response().notifyChange();
                            }
                        )
                );
            }
        }
    }

    /**
     * Pairs the original request entry, used to match and remove it, with the prebuilt error
     * result for the response.
     */
    private record UnauthorizedTopic(DeleteTopicsRequestData.DeleteTopicState requestTopicState, DeleteTopicsResponseData.DeletableTopicResult responseTopicResult) {
        /**
         * Builds the result from the caller-chosen name, which may be null, and id, which may be
         * zero, plus the authorization error code and message.
         */
        public static UnauthorizedTopic create(
            String name,
            Uuid topicId,
            DeleteTopicsRequestData.DeleteTopicState requestTopicState
        ) {
            return new UnauthorizedTopic(
                requestTopicState,
                new DeleteTopicsResponseData.DeletableTopicResult()
                    .setName(name)
                    .setTopicId(topicId)
                    .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                    .setErrorMessage(Errors.TOPIC_AUTHORIZATION_FAILED.message())
            );
        }
    }
}
