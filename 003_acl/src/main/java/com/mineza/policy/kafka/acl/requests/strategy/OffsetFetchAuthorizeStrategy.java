package com.mineza.policy.kafka.acl.requests.strategy;

import static com.mineza.policy.kafka.acl.authorizer.Action.create;
import static com.mineza.policy.kafka.acl.authorizer.Authorizer.isAuthorized;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.OffsetFetchRequest;
import org.apache.kafka.common.requests.OffsetFetchResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Authorizes an OffsetFetch request in two stages: groups need DESCRIBE, then topics in the
 * remaining groups need DESCRIBE. Groups that ask for all topics can only be filtered on the
 * response.
 */
public class OffsetFetchAuthorizeStrategy implements AuthorizeStrategy<OffsetFetchRequest, OffsetFetchResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        OffsetFetchRequest offsetFetchRequest = castRequest(ctx);

        // Check if any groups ID is not authorized.
        List<OffsetFetchRequestData.OffsetFetchRequestGroup> unauthorizedGroups = offsetFetchRequest
            .data()
            .groups()
            .stream()
            .filter(fetchRequestGroup ->
                !isAuthorized(authorizations, create(AclOperation.DESCRIBE, ResourceType.GROUP, fetchRequestGroup.groupId()), ctx)
            )
            .toList();

        // Refused groups get a group-level GROUP_AUTHORIZATION_FAILED entry and no topic detail.
        if (!unauthorizedGroups.isEmpty()) {
            // Create unauthorized error response
            List<OffsetFetchResponseData.OffsetFetchResponseGroup> unauthorizedResponseGroups = unauthorizedGroups
                .stream()
                .map(group -> {
                    var responseGroup = new OffsetFetchResponseData.OffsetFetchResponseGroup();
                    responseGroup.setGroupId(group.groupId());
                    responseGroup.setErrorCode(Errors.GROUP_AUTHORIZATION_FAILED.code());
                    return responseGroup;
                })
                .toList();

            // If we need to stop the flow, initiate a new response using the request and add the unauthorized groups.
            if (unauthorizedGroups.equals(offsetFetchRequest.groups())) {
                OffsetFetchResponseData responseData = new OffsetFetchResponseData();
                responseData.setGroups(unauthorizedResponseGroups);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                throw AclException.create(
                    Errors.GROUP_AUTHORIZATION_FAILED,
                    offsetFetchRequest
                        .data()
                        .groups()
                        .stream()
                        .map(OffsetFetchRequestData.OffsetFetchRequestGroup::groupId)
                        .toList(),
                    new OffsetFetchResponse(responseData, offsetFetchRequest.version())
                );
            }

            // Remove the unauthorized groups from the request
            offsetFetchRequest.groups().removeAll(unauthorizedGroups);

            // as we have modified the CTX, we need to notify the change.
            ctx.request().notifyChange();

            // This response action only appends the refused groups; topic filtering is registered
            // separately below, so both may run on one response.
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    OffsetFetchResponse response = castResponse(responseCtx);
                    OffsetFetchResponseData responseData = response.data();

                    // And now we can add the unauthorized groups to the response.
                    responseData.groups().addAll(unauthorizedResponseGroups);

                    // as we have modified the CTX, we need to notify the change.
                    responseCtx.response().notifyChange();
                })
            );
        }

        // Maps are keyed by group id; a repeated group id in the request would overwrite an
        // earlier entry.
        Map<String, OffsetFetchResponseData.OffsetFetchResponseGroup> allTopicsUnauthorizedResponseGroups = new HashMap<>();
        // To avoid to manage response on the request phase, we use a list of response topics.
        Map<String, List<OffsetFetchResponseData.OffsetFetchResponseTopics>> unauthorizedResponseTopics = new HashMap<>();
        // And save the groups ID which in the all topics case.
        List<String> groupsWithAllTopicsRequest = new ArrayList<>();

        // Check if any topics is not authorized in the remaining groups.
        offsetFetchRequest
            .groups()
            .forEach(fetchRequestGroup -> {
                // A null topic list means the group asks for all of its topics, which are unknown
                // until the broker answers, so checking is deferred.
                if (fetchRequestGroup.topics() == null) {
                    // Group has requested for all topics, so we wait for the response to filter the unauthorized topics.
                    groupsWithAllTopicsRequest.add(fetchRequestGroup.groupId());
                } else {
                    List<OffsetFetchRequestData.OffsetFetchRequestTopics> unauthorizedTopics = fetchRequestGroup
                        .topics()
                        .stream()
                        .filter(topic ->
                            !isAuthorized(authorizations, create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.name()), ctx)
                        )
                        .toList();

                    if (!unauthorizedTopics.isEmpty()) {
                        // Create unauthorized error response
                        List<OffsetFetchResponseData.OffsetFetchResponseTopics> unauthorizedOffsetFetchTopics = unauthorizedTopics
                            .stream()
                            .map(topic -> {
                                var responseTopic = new OffsetFetchResponseData.OffsetFetchResponseTopics();
                                responseTopic.setName(topic.name());
                                // Each refused partition reports INVALID_OFFSET, so the client
                                // cannot read a real committed offset from it.
                                var responsePartitions = topic
                                    .partitionIndexes()
                                    .stream()
                                    .map(partitionIndex ->
                                        new OffsetFetchResponseData.OffsetFetchResponsePartitions()
                                            .setPartitionIndex(partitionIndex)
                                            .setCommittedOffset(OffsetFetchResponse.INVALID_OFFSET)
                                            .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                                    )
                                    .toList();
                                responseTopic.setPartitions(responsePartitions);
                                return responseTopic;
                            })
                            .toList();

                        // If all topics of the group are unauthorized, the whole group is answered with an error.
                        if (fetchRequestGroup.topics().equals(unauthorizedTopics)) {
                            // Create unauthorized error response
                            var responseGroup = new OffsetFetchResponseData.OffsetFetchResponseGroup();
                            responseGroup.setGroupId(fetchRequestGroup.groupId());
                            responseGroup.setTopics(unauthorizedOffsetFetchTopics);
                            allTopicsUnauthorizedResponseGroups.put(fetchRequestGroup.groupId(), responseGroup);
                        } else {
                            // Remove the unauthorized topics from the request
                            fetchRequestGroup.topics().removeAll(unauthorizedTopics);
                            // as we have modified the CTX, we need to notify the change.
                            ctx.request().notifyChange();

                            unauthorizedResponseTopics.put(fetchRequestGroup.groupId(), unauthorizedOffsetFetchTopics);
                        }
                    }
                }
            });

        // Remove groups if all topics are unauthorized.
        if (!allTopicsUnauthorizedResponseGroups.isEmpty()) {
            // removeIf reports whether anything was removed, so the change is notified only if the
            // request really changed.
            final boolean isGroupsRemoved = offsetFetchRequest
                .groups()
                .removeIf(fetchRequestGroup -> allTopicsUnauthorizedResponseGroups.containsKey(fetchRequestGroup.groupId()));

            if (isGroupsRemoved) {
                // if something has been removed, we must notify the change.
                ctx.request().notifyChange();
            }
        }

        // One response action covers all three deferred cases; it is registered only when at least
        // one has work.
        if (
            !allTopicsUnauthorizedResponseGroups.isEmpty() ||
            !unauthorizedResponseTopics.isEmpty() ||
            !groupsWithAllTopicsRequest.isEmpty()
        ) {
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    OffsetFetchResponse response = castResponse(responseCtx);
                    OffsetFetchResponseData responseData = response.data();

                    // And now we can add the unauthorized groups to the response.
                    if (!allTopicsUnauthorizedResponseGroups.isEmpty()) {
                        // Full-topic-refused groups are appended to the broker's response, which
                        // never contained them.
                        responseData.groups().addAll(allTopicsUnauthorizedResponseGroups.values());
                        // as we have modified the CTX, we need to notify the change.
                        responseCtx.response().notifyChange();
                    }

                    if (!unauthorizedResponseTopics.isEmpty() || !groupsWithAllTopicsRequest.isEmpty()) {
                        responseData
                            .groups()
                            .forEach(responseGroup -> {
                                if (unauthorizedResponseTopics.containsKey(responseGroup.groupId())) {
                                    // And now we can add the unauthorized topics to the response.
                                    responseGroup.topics().addAll(unauthorizedResponseTopics.get(responseGroup.groupId()));
                                }

                                // For all-topics groups the broker returned every topic, so
                                // unauthorized ones are removed here using the same DESCRIBE rule
                                // as the request side.
                                if (groupsWithAllTopicsRequest.contains(responseGroup.groupId())) {
                                    List<OffsetFetchResponseData.OffsetFetchResponseTopics> unauthorizedTopics = responseGroup
                                        .topics()
                                        .stream()
                                        .filter(topic ->
                                            !isAuthorized(authorizations, create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.name()), ctx)
                                        )
                                        .toList();

                                    if (!unauthorizedTopics.isEmpty()) {
                                        responseGroup.topics().removeAll(unauthorizedTopics);

                                        // as we have modified the CTX, we need to notify the change.
                                        responseCtx.response().notifyChange();
                                    }
                                }
                            });
                    }
                })
            );
        }
    }
}
