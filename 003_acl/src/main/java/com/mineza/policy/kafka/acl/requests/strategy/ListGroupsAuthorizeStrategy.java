package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ListGroupsRequest;
import org.apache.kafka.common.requests.ListGroupsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Lists groups by a three-step fallback: cluster DESCRIBE shows everything, no group DESCRIBE
 * rejects, otherwise the broker's list is filtered per group.
 */
public class ListGroupsAuthorizeStrategy implements AuthorizeStrategy<ListGroupsRequest, ListGroupsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Checking DESCRIBE on the kafka-cluster resource
        if (Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER), ctx)) {
            // If allowed, return all groups in the cluster
            return;
        }

        // Get groups where the client is authorized to perform the DESCRIBE operation
        // Checking DESCRIBE on at least 1 GROUP resource
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.GROUP), ctx)) {
            // Built as a complete empty response so the client receives a well-formed list rather
            // than only an error code.
            ListGroupsResponseData responseData = new ListGroupsResponseData();
            responseData.setGroups(List.of());
            // Throttle time of 200 ms slows clients that retry a denied request in a tight loop.
            responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, List.of(), new ListGroupsResponse(responseData));
        }

        // Add an action on the response and get allowed values from it
        ctx.addActionOnResponse(responseCtx -> {
            ListGroupsResponse response = castResponse(responseCtx);
            List<ListGroupsResponseData.ListedGroup> groups = response.data().groups();

            // Decided before filtering, so the scheduler choice depends on the full unfiltered
            // group list.
            boolean useSchedulerIO = Authorizer.useSchedulerIO(groups, Operation.ResourceType.GROUP, authorizations, ctx);

            var update = Completable.fromRunnable(() -> {
                // Removes groups in place from the response data, so the mutation must finish
                // before the response is serialized.
                boolean hasChanged = groups.removeIf(group -> {
                    Action action = Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, group.groupId());
                    return !Authorizer.isAuthorized(authorizations, action, ctx);
                });
                // Groups removed, so we notify the change so the updated response is returned to the client
                if (hasChanged) {
                    // Without this notification the unfiltered response would be sent back
                    // unchanged.
                    responseCtx.response().notifyChange();
                }
            });

            if (useSchedulerIO) {
                // Authorization checks run on the IO scheduler; downstream work returns to the
                // computation scheduler.
                return update.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation());
            }

            return update;
        });
    }
}
