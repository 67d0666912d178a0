package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ShareGroupDescribeRequest;
import org.apache.kafka.common.requests.ShareGroupDescribeResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a ShareGroupDescribeRequest.
 * The ShareGroupDescribeRequest is used to get information about a share group.
 */
public class ShareGroupDescribeAuthorizeStrategy implements AuthorizeStrategy<ShareGroupDescribeRequest, ShareGroupDescribeResponse> {

    /**
     * This method is responsible for authorizing a ShareGroupDescribeRequest.
     * For each group in the request, it checks if the user has the necessary permissions.
     * If the user does not have the necessary permissions for a group, it is considered unauthorized.
     * If all groups are unauthorized, it throws an AclException with a response indicating that all groups failed authorization.
     * If some groups are unauthorized, it removes them from the request and adds them to the response as failed.
     *
     * @param ctx            The KafkaExecutionContext that represents the message being processed.
     * @param authorizations The list of authorizations to use for checking permissions.
     * @throws AclException If the user is not authorized to perform some action.
     */
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        ShareGroupDescribeRequest request = castRequest(ctx);

        // Each group is checked for DESCRIBE on its own, so one denied group does not hide the
        // others.
        List<String> unauthorizedGroups = request.data().groupIds().stream().filter(
                groupId -> !Authorizer.isAuthorized(authorizations, Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, groupId), ctx)
        ).toList();

        // Check if the client is authorized to describe the group.
        if (!unauthorizedGroups.isEmpty()) {

            // Failed entries carry only the group ID and an error code. They have no other group
            // details.
            List<ShareGroupDescribeResponseData.DescribedGroup> unauthorizedDescribedGroups = unauthorizedGroups.stream()
                    .map(group -> new ShareGroupDescribeResponseData.DescribedGroup().setErrorCode(Errors.GROUP_AUTHORIZATION_FAILED.code()).setGroupId(group))
                    .toList();
            // If all groups are in unauthorizedGroups, then return the response with group authorization failed error code.
            if (unauthorizedGroups.equals(request.data().groupIds())) {
                // When every group is denied, the request never reaches the broker, and this
                // synthetic response is returned instead.
                ShareGroupDescribeResponseData responseData = new ShareGroupDescribeResponseData();
                responseData.setGroups(unauthorizedDescribedGroups);
                // throws with a response holding the group authorization failed error code.
                throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, unauthorizedGroups, new ShareGroupDescribeResponse(responseData));
            }
            // If not all groups are in unauthorizedGroups, then remove all groups that are in unauthorizedGroups from the request.
            // When the response is received, add the failed entries of the unauthorized groups to the response.
            request.data().groupIds().removeAll(unauthorizedGroups);
            // The narrowed group list has to be flagged as changed, or the original request would
            // be forwarded.
            ctx.request().notifyChange();
            ctx.addActionOnResponse(ctxResponse -> Completable.fromRunnable(() -> {
                ShareGroupDescribeResponse response = castResponse(ctxResponse);
                // The denied groups are appended before authorized operations are updated. Their
                // non-zero error code keeps the update from touching them.
                response.data().groups().addAll(unauthorizedDescribedGroups);

                // When the client asked for authorized operations, the broker's values are
                // replaced with ones computed from this policy's configuration.
                if (request.data().includeAuthorizedOperations()) {
                    updateAuthorizedOperationsIfNeeded(ctxResponse, response, authorizations);
                }

                ctxResponse.response().notifyChange();
            }));
            // This return prevents a second response action from being registered for the same
            // update.
            return;
        }

        // Check if the request includes operations data. If it does, then call the updateAuthorizedOperationsIfNeeded method.
        if (request.data().includeAuthorizedOperations()) {
            // When the response is received, the updateAuthorizedOperationsIfNeeded method is called.
            ctx.addActionOnResponse(ctxResponse -> Completable.fromRunnable(() ->
                    updateAuthorizedOperationsIfNeeded(ctxResponse, castResponse(ctxResponse), authorizations)
            ));
        }
    }

    /**
     * This method is used to update the authorized operations for each group in the response, if needed.
     * It iterates over each group in the response that has no error code.
     * For each such group, it gets the authorized operations for the user.
     * If the authorized operations differ from the response, it sets them and notifies that the response has changed.
     *
     * @param ctx                     The KafkaExecutionContext that represents the message being processed.
     * @param response                The ShareGroupDescribeResponse that contains the groups to be processed.
     * @param configuredAuthorization The list of authorizations to use for checking permissions.
     */
    public void updateAuthorizedOperationsIfNeeded(KafkaExecutionContext ctx,
                                                   ShareGroupDescribeResponse response,
                                                   List<Authorization> configuredAuthorization) {
        // Only groups with no error are updated, so failed entries keep their default authorized
        // operations.
        response.data()
                .groups()
                .stream()
                .filter(g -> g.errorCode() == Errors.NONE.code())
                .forEach(group -> {
                    int authorizedOperations = Operation.getAuthorizedOperations(
                            ctx,
                            configuredAuthorization,
                            ResourceType.GROUP,
                            group.groupId()
                    );
                    // The response is marked changed only when a value actually differs, which
                    // avoids needless re-serialization.
                    if (authorizedOperations != group.authorizedOperations()) {
                        group.setAuthorizedOperations(authorizedOperations);
                        ctx.response().notifyChange();
                    }
                });
    }
}
