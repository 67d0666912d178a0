/*
 * Authorizes a Kafka UnregisterBroker request by requiring the ALTER operation on the CLUSTER
 * resource type among the given authorizations. When that check fails it throws an AclException
 * carrying the cluster authorization error.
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
import org.apache.kafka.common.requests.UnregisterBrokerRequest;
import org.apache.kafka.common.requests.UnregisterBrokerResponse;
import org.apache.kafka.common.resource.ResourceType;

public class UnregisterBrokerAuthorizeStrategy implements AuthorizeStrategy<UnregisterBrokerRequest, UnregisterBrokerResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Only the resource type and operation are checked and the request itself is never read,
        // so every UnregisterBroker request from the same context gets the same decision; a normal
        // return means it is allowed.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.ALTER, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
