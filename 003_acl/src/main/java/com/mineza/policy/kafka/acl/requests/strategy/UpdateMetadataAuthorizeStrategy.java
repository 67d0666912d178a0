/*
 * Authorizes a Kafka UpdateMetadata request by requiring CLUSTER_ACTION, rather than ALTER, on the
 * CLUSTER resource type. If no authorization grants it, the method throws an AclException carrying
 * the cluster authorization error.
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
import org.apache.kafka.common.requests.UpdateMetadataRequest;
import org.apache.kafka.common.requests.UpdateMetadataResponse;
import org.apache.kafka.common.resource.ResourceType;

public class UpdateMetadataAuthorizeStrategy implements AuthorizeStrategy<UpdateMetadataRequest, UpdateMetadataResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // The metadata carried by the request is never looked at, so the outcome rests only on the
        // operation, the resource type, the authorizations and the context passed in.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
