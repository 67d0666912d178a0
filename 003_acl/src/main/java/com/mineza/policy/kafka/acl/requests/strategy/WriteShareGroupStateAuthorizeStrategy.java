/*
 * Authorizes a Kafka WriteShareGroupState request by requiring CLUSTER_ACTION on the CLUSTER
 * resource type. Any denial throws an AclException with the cluster authorization error, and a
 * normal return allows the request.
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
import org.apache.kafka.common.requests.WriteShareGroupStateRequest;
import org.apache.kafka.common.requests.WriteShareGroupStateResponse;
import org.apache.kafka.common.resource.ResourceType;

public class WriteShareGroupStateAuthorizeStrategy implements AuthorizeStrategy<WriteShareGroupStateRequest, WriteShareGroupStateResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // No share group or topic from the request is checked here, only the cluster-level
        // permission, so a principal without CLUSTER_ACTION on the cluster is refused whatever
        // state it tries to write.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
