/*
 * Lets an ElectLeaders request through only when the configured authorizations grant ALTER on the
 * cluster, checked by resource type and operation alone. Otherwise it throws
 * CLUSTER_AUTHORIZATION_FAILED.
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
import org.apache.kafka.common.requests.ElectLeadersRequest;
import org.apache.kafka.common.requests.ElectLeadersResponse;
import org.apache.kafka.common.resource.ResourceType;

public class ElectLeadersAuthorizeStrategy implements AuthorizeStrategy<ElectLeadersRequest, ElectLeadersResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.ALTER, ResourceType.CLUSTER),
                ctx
            )
        ) {
            // Partitions are not checked one by one. A single cluster-level decision covers the
            // request.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
