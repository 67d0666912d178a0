/*
 * Rejects an AlterPartitionReassignments request unless the authorizations grant ALTER on the
 * cluster resource type; otherwise the request passes on unchanged.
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
import org.apache.kafka.common.requests.AlterPartitionReassignmentsRequest;
import org.apache.kafka.common.requests.AlterPartitionReassignmentsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class AlterPartitionReassignmentsAuthorizeStrategy
    implements AuthorizeStrategy<AlterPartitionReassignmentsRequest, AlterPartitionReassignmentsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Uses ALTER rather than CLUSTER_ACTION, and matches on type and operation only, so topics
        // named in the reassignments are not checked one by one.
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.ALTER, ResourceType.CLUSTER),
                ctx
            )
        ) {
            // A denial fails the whole request with no resource names and no prebuilt response.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
