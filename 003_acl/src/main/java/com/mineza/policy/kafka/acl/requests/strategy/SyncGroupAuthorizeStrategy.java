package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.SyncGroupRequest;
import org.apache.kafka.common.requests.SyncGroupResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a SyncGroupRequest.
 * The SyncGroupRequest is sent by a consumer to a group coordinator to sync the group state.
 */
public class SyncGroupAuthorizeStrategy implements AuthorizeStrategy<SyncGroupRequest, SyncGroupResponse> {

    /**
     * This method is responsible for authorizing a SyncGroupRequest.
     * It checks if the group ID in the request is authorized.
     * If it is not, it throws an AclException.
     *
     * @param ctx            The KafkaExecutionContext that represents the message being processed.
     * @param authorizations The list of authorizations to use for checking permissions.
     * @throws AclException If the user is not authorized to perform some action.
     */
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // The group ID is checked as given, and there is no null guard as in the share strategies.
        SyncGroupRequest request = castRequest(ctx);
        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()), ctx)) {
            // The failure carries only the group ID and no prebuilt error response.
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, request.data().groupId());
        }
    }
}
