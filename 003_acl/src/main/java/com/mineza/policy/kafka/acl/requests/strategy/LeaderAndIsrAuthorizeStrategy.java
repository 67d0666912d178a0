/*
 * Authorizes a LeaderAndIsr request by asking Authorizer whether the configured authorizations
 * grant CLUSTER_ACTION on the CLUSTER resource type. No field of the request is read, so the
 * result depends only on the authorizations and the execution context.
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
import org.apache.kafka.common.requests.LeaderAndIsrRequest;
import org.apache.kafka.common.requests.LeaderAndIsrResponse;
import org.apache.kafka.common.resource.ResourceType;

public class LeaderAndIsrAuthorizeStrategy implements AuthorizeStrategy<LeaderAndIsrRequest, LeaderAndIsrResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // CLUSTERACTION on the kafka-cluster resource
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(
            authorizations,
            Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER),
            ctx)
        ) {
            // A denial is thrown rather than returned, so the check never passes silently. The
            // caller receives an AclException carrying CLUSTER_AUTHORIZATION_FAILED, with no
            // resource name attached.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
