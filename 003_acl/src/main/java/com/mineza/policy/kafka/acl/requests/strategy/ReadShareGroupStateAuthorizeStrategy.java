package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ReadShareGroupStateRequest;
import org.apache.kafka.common.requests.ReadShareGroupStateResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * This class is responsible for authorizing a ReadShareGroupStateRequest.
 * The ReadShareGroupStateRequest is used to fetch the state of a share group.
 */
public class ReadShareGroupStateAuthorizeStrategy implements AuthorizeStrategy<ReadShareGroupStateRequest, ReadShareGroupStateResponse> {

    /**
     * This method is responsible for authorizing a ReadShareGroupStateRequest.
     * It checks if the user is allowed to perform the CLUSTER_ACTION operation on the cluster resource.
     * If not, it throws an AclException.
     *
     * @param ctx            The KafkaExecutionContext that represents the message being processed.
     * @param authorizations The list of authorizations to use for checking permissions.
     * @throws AclException If the user is not authorized to perform some action.
     */
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Only the operation and resource type are matched here, with no resource name, because
        // the cluster resource has no name to match against. Without the CLUSTER_ACTION grant the
        // request is rejected outright, so no partial response is built.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER), ctx)) {
            // The exception carries no response body, unlike the group and topic failures in the
            // other strategies.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
