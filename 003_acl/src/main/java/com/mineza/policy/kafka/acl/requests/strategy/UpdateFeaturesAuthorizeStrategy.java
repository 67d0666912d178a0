/*
 * Authorizes a Kafka UpdateFeatures request by requiring ALTER on the CLUSTER resource type, the
 * same rule the UnregisterBroker strategy uses. A failed check throws an AclException with the
 * cluster authorization error.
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
import org.apache.kafka.common.requests.UpdateFeaturesRequest;
import org.apache.kafka.common.requests.UpdateFeaturesResponse;
import org.apache.kafka.common.resource.ResourceType;

public class UpdateFeaturesAuthorizeStrategy implements AuthorizeStrategy<UpdateFeaturesRequest, UpdateFeaturesResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // The request's feature updates are not inspected; the decision depends only on the
        // authorizations and the execution context, and a normal return means the request is
        // allowed.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.ALTER, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
