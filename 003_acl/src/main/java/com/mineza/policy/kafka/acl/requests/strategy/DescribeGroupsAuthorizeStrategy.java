/*
 * Enforces DESCRIBE on each group named in a DescribeGroups request and keeps the client's reply
 * covering every group it asked for. authorize checks each group id. When none pass, it fails the
 * whole request with a prebuilt error response. Otherwise it strips the denied ids from the
 * request and registers a response action that appends error entries for them. Each path that lets
 * the request go on also registers updateGroupAuthorizationIfNeeded, which rewrites the
 * authorized-operations field of each successful group from the policy's configured
 * authorizations. The response actions capture the same request object and denied entries that
 * authorize worked on.
 */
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeGroupsAuthorizeStrategy implements AuthorizeStrategy<DescribeGroupsRequest, DescribeGroupsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DescribeGroupsRequest request = castRequest(ctx);

        // The filter keeps request order, so this list equals the requested list exactly when no
        // group passed. An empty group list yields nothing denied and goes to the else branch.
        List<String> unauthorizedGroups = request
            .data()
            .groups()
            .stream()
            .filter(groupId ->
                !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, groupId), ctx)
            )
            .toList();

        if (!unauthorizedGroups.isEmpty()) {
            // The error entries are built before the branch because both the rejection response
            // and the later response action use them.
            List<DescribeGroupsResponseData.DescribedGroup> unauthorizedDescribedGroups = unauthorizedGroups
                .stream()
                .map(groupId -> DescribeGroupsResponse.groupError(groupId, Errors.GROUP_AUTHORIZATION_FAILED))
                .toList();

            // All groups are unauthorized, return early with an exception
            if (unauthorizedGroups.equals(request.data().groups())) {
                DescribeGroupsResponseData responseData = new DescribeGroupsResponseData();
                responseData.setGroups(unauthorizedDescribedGroups);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                // The exception carries a whole DescribeGroupsResponse, so the client gets one
                // GROUP_AUTHORIZATION_FAILED entry per group rather than a bare error code.
                throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, unauthorizedGroups, new DescribeGroupsResponse(responseData));
            }

            // Only part of groups are unauthorized, remove them from the request
            // This means that only authorized groups will be requested from upstream and received in response
            request.data().groups().removeAll(unauthorizedGroups);
            // Flagged after removeAll so the gateway sees the modified request. removeAll drops
            // every occurrence of each denied id.
            ctx.request().notifyChange();

            // Here the request to upstream is modified, so the unauthorized groups are not in the response anymore.
            // We need to add them to the response so the client will receive all requested groups.
            ctx.addActionOnResponse(ctxResponse -> {
                DescribeGroupsResponse response = castResponse(ctxResponse);
                // The appended entries carry GROUP_AUTHORIZATION_FAILED, so the NONE error-code
                // filter in updateGroupAuthorizationIfNeeded skips them.
                response.data().groups().addAll(unauthorizedDescribedGroups);
                ctxResponse.response().notifyChange();
                // The append above runs as soon as the action is invoked. The returned Completable
                // covers only the authorized-operations pass.
                return updateGroupAuthorizationIfNeeded(ctxResponse, request, response, authorizations);
            });
        } else {
            ctx.addActionOnResponse(responseCtx ->
                updateGroupAuthorizationIfNeeded(responseCtx, request, castResponse(responseCtx), authorizations)
            );
        }
    }

    public Completable updateGroupAuthorizationIfNeeded(
        KafkaExecutionContext ctx,
        DescribeGroupsRequest request,
        DescribeGroupsResponse response,
        List<Authorization> configuredAuthorization
    ) {
        // Authorized operations are only reported from version 3 on, and only when the client asks for them
        if (request.version() >= 3 && request.data().includeAuthorizedOperations()) {
            // A mutable flag the forEach lambda can set. It records whether any group changed, so
            // notifyChange runs at most once.
            AtomicBoolean updated = new AtomicBoolean(false);
            List<DescribeGroupsResponseData.DescribedGroup> groups = response.data().groups();
            // Check if we need to use scheduler IO before modifying the response
            boolean useSchedulerIO = Authorizer.useSchedulerIO(
                groups,
                Operation.ResourceType.GROUP,
                configuredAuthorization,
                ctx
            );

            Completable update = Completable.fromRunnable(() -> {
                groups
                    .stream()
                    .filter(g -> g.errorCode() == Errors.NONE.code())
                    .forEach(group -> {
                        // Recomputed from the configured authorizations for this group id. It is
                        // written back only when it differs from the upstream value.
                        int authorizedOperations = Operation.getAuthorizedOperations(
                            ctx,
                            configuredAuthorization,
                            ResourceType.GROUP,
                            group.groupId()
                        );
                        if (authorizedOperations != group.authorizedOperations()) {
                            group.setAuthorizedOperations(authorizedOperations);
                            updated.set(true);
                        }
                    });
                if (updated.get()) {
                    ctx.response().notifyChange();
                }
            });

            if (useSchedulerIO) {
                // The authorization lookups then run on an IO thread, and downstream work
                // continues on the computation scheduler. Without this, they run on whichever
                // thread subscribes.
                return update.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation());
            }
            return update;
        } else {
            // Older versions, or requests that did not ask for authorized operations, leave the
            // response untouched.
            return Completable.complete();
        }
    }
}
