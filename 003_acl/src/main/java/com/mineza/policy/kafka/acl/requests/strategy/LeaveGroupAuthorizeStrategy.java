/*
 * Authorizes a LeaveGroup request by reading its group id and requiring READ on that one GROUP
 * resource. A denial is raised as an AclException that carries GROUP_AUTHORIZATION_FAILED together
 * with the refused group id.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupResponse;
import org.apache.kafka.common.resource.ResourceType;

public class LeaveGroupAuthorizeStrategy implements AuthorizeStrategy<LeaveGroupRequest, LeaveGroupResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // The typed request is needed here, unlike the cluster-level strategies, because the check
        // names a specific group taken from the request data.
        LeaveGroupRequest request = castRequest(ctx);
        // READ access to the GROUP resource with a <group-id>
        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()), ctx)) {
            // The group id goes into the exception so the failure names the group that was
            // refused. A request for group "g1" without READ on GROUP:g1 fails with that id.
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, request.data().groupId());
        }
    }
}
