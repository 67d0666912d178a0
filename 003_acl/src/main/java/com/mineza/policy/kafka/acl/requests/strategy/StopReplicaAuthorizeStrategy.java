/*
 * Lets a replica-stop request pass only when the caller holds CLUSTER_ACTION on the CLUSTER
 * resource type, and otherwise refuses it with a cluster authorization failure.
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
import org.apache.kafka.common.requests.StopReplicaRequest;
import org.apache.kafka.common.requests.StopReplicaResponse;
import org.apache.kafka.common.resource.ResourceType;

public class StopReplicaAuthorizeStrategy implements AuthorizeStrategy<StopReplicaRequest, StopReplicaResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // No resource name goes into Action.create, so the check matches on resource type and
        // operation alone, and the request's contents are never inspected.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
