/*
 * Filters a DeleteGroups request by per-group DELETE rights before it reaches the broker. Each
 * requested group id is checked against the configured authorizations. If none pass, an
 * AclException carrying a ready-made DeleteGroups response is thrown. If only some pass, the
 * request is trimmed to the allowed groups and a response action appends
 * GROUP_AUTHORIZATION_FAILED results for the rest. When every group passes, the request and
 * response are left untouched.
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
import org.apache.kafka.common.message.DeleteGroupsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteGroupsRequest;
import org.apache.kafka.common.requests.DeleteGroupsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DeleteGroupsAuthorizeStrategy implements AuthorizeStrategy<DeleteGroupsRequest, DeleteGroupsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        List<String> groups = castRequest(ctx).data().groupsNames();
        // Keeps request order, so for groups [a, b, c] with only b denied this yields [b].
        List<String> unauthorizedGroups = groups
            .stream()
            .filter(
                groupId ->
                    !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DELETE, ResourceType.GROUP, groupId), ctx)
            )
            .toList();

        if (!unauthorizedGroups.isEmpty()) {
            // Built before the branch below so the same result objects serve both the thrown
            // response and the later merge.
            List<DeleteGroupsResponseData.DeletableGroupResult> unauthorizedResponseGroups = unauthorizedGroups
                .stream()
                .map(
                    groupId -> {
                        DeleteGroupsResponseData.DeletableGroupResult responseGroup = new DeleteGroupsResponseData.DeletableGroupResult();
                        responseGroup.setGroupId(groupId);
                        responseGroup.setErrorCode(Errors.GROUP_AUTHORIZATION_FAILED.code());
                        return responseGroup;
                    }
                )
                .toList();

            // Both lists share order and the filter removes only authorized ids, so equality holds
            // exactly when every group was denied.
            if (unauthorizedGroups.equals(groups)) {
                // Every group is unauthorized: return an error response without broker call
                DeleteGroupsResponseData responseData = new DeleteGroupsResponseData();
                responseData.setResults(new DeleteGroupsResponseData.DeletableGroupResultCollection(unauthorizedResponseGroups.iterator()));
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                throw AclException.create(
                    Errors.GROUP_AUTHORIZATION_FAILED,
                    unauthorizedGroups,
                    new DeleteGroupsResponse(responseData)
                );
            } else {
                // Some group are authorized: send the filtered request and merge with the error response
                castRequest(ctx).data().groupsNames().removeAll(unauthorizedGroups);
                // The group list was edited in place just above; this marks the request as changed
                // so the trimmed list, [a, c] in the example, is what goes to the broker.
                ctx.request().notifyChange();

                // Runs once the broker answers and adds the denied groups, [b] in the example, to
                // its results so the client sees one entry per group it asked for.
                ctx.addActionOnResponse(
                    ctxResponse ->
                        Completable.fromRunnable(
                            () -> {
                                DeleteGroupsResponse response = castResponse(ctxResponse);
                                response.data().results().addAll(unauthorizedResponseGroups);
                                ctxResponse.response().notifyChange();
                            }
                        )
                );
            }
        }
    }
}
