/*
 * Checks DESCRIBE on each requested consumer group and handles three outcomes. If every group is
 * refused, authorize throws AclException carrying a complete response built locally, so nothing is
 * forwarded. If only some groups are refused, their ids are removed from the outgoing request and
 * a response action later appends GROUP_AUTHORIZATION_FAILED entries for them. In every forwarded
 * case the response action also recomputes authorizedOperations for the successful groups when the
 * client asked for them.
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

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ConsumerGroupDescribeRequest;
import org.apache.kafka.common.requests.ConsumerGroupDescribeResponse;
import org.apache.kafka.common.resource.ResourceType;

public class ConsumerGroupDescribeAuthorizeStrategy implements AuthorizeStrategy<ConsumerGroupDescribeRequest, ConsumerGroupDescribeResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        ConsumerGroupDescribeRequest request = castRequest(ctx);

        // Filtering keeps the request's order and any duplicates, so this list equals the original
        // only when every entry was refused. An empty request yields an empty list and takes the
        // else branch.
        List<String> unauthorizedGroups = request
                .data()
                .groupIds()
                .stream()
                .filter(groupId -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, groupId), ctx)).toList();

        if (!unauthorizedGroups.isEmpty()) {

            // These placeholder entries are built once here and reused by the response action. An
            // authorizedOperations value of 0 reports no operations for a refused group.
            List<ConsumerGroupDescribeResponseData.DescribedGroup> unauthorizedDescribedGroups = unauthorizedGroups
                    .stream()
                    .map(groupId -> {
                        ConsumerGroupDescribeResponseData.DescribedGroup describedGroup = new ConsumerGroupDescribeResponseData.DescribedGroup();
                        describedGroup.setGroupId(groupId);
                        describedGroup.setErrorCode(Errors.GROUP_AUTHORIZATION_FAILED.code());
                        describedGroup.setAuthorizedOperations(0);

                        return describedGroup;
                    }).toList();

            // The group id related to the request are not authorized, we stop the request and create our own response
            if (unauthorizedGroups.equals(request.data().groupIds())) {
                ConsumerGroupDescribeResponseData responseData = new ConsumerGroupDescribeResponseData();
                responseData.setGroups(unauthorizedDescribedGroups);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);

                throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, unauthorizedGroups, new ConsumerGroupDescribeResponse(responseData));
            }

            // the Gateway forwards only authorized entries.
            request.data().groupIds().removeAll(unauthorizedGroups);
            // Marks the request as modified so that the trimmed group list is the one sent on.
            ctx.request().notifyChange();

            // Runs when the broker's reply arrives and appends the refused groups, so the client
            // gets an entry for every id it asked for. For example, if a and b are requested and b
            // is refused, only a is forwarded, and the reply holds the broker's a plus b with the
            // error.
            ctx.addActionOnResponse(responseCtx -> {
                ConsumerGroupDescribeResponse response = castResponse(responseCtx);
                response.data().groups().addAll(unauthorizedDescribedGroups);

                responseCtx.response().notifyChange();

                // The appended entries carry an error code, so the recompute skips them and their
                // authorizedOperations stay 0.
                return updateAuthorizedOperationsIfNeeded(responseCtx, request, response, authorizations);
            });
        } else {
            ctx.addActionOnResponse(responseCtx ->
                    updateAuthorizedOperationsIfNeeded(responseCtx, request, castResponse(responseCtx), authorizations)
            );
        }
    }

    /**
     * Returns a no-op Completable unless the request set includeAuthorizedOperations. Otherwise it
     * replaces each successful group's authorizedOperations with the value Operation computes from
     * the configured authorizations, and notifies a change only when that value differs.
     */
    public Completable updateAuthorizedOperationsIfNeeded(KafkaExecutionContext ctx,
                                                          ConsumerGroupDescribeRequest request,
                                                          ConsumerGroupDescribeResponse response,
                                                          List<Authorization> configuredAuthorization) {
        if (!request.data().includeAuthorizedOperations()) {
            return Completable.complete();
        }

        List<ConsumerGroupDescribeResponseData.DescribedGroup> groups = response.data().groups();

        // When Authorizer reports that scheduler IO is needed, the work is subscribed on the IO
        // scheduler and its completion is observed on the computation scheduler. Otherwise it runs
        // on the subscribing thread.
        boolean useSchedulerIO = Authorizer.useSchedulerIO(groups, Operation.ResourceType.GROUP, configuredAuthorization, ctx);

        Completable update = Completable.fromRunnable(() ->
                groups.stream()
                        .filter(g -> g.errorCode() == Errors.NONE.code())
                        .forEach(group -> {
                            int authorizedOperations = Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.GROUP, group.groupId());

                            if (authorizedOperations != group.authorizedOperations()) {
                                group.setAuthorizedOperations(authorizedOperations);
                                ctx.response().notifyChange();
                            }
                        })
        );

        if (useSchedulerIO) {
            return update
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation());
        }

        return update;
    }
}
