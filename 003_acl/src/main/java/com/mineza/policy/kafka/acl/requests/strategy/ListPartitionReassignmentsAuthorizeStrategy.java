/*
 * Authorizes a ListPartitionReassignments request by requiring DESCRIBE on the CLUSTER resource
 * type, checked at the resource-type level. The request content is not read, and a denial becomes
 * CLUSTER_AUTHORIZATION_FAILED with no names attached.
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
import org.apache.kafka.common.requests.ListPartitionReassignmentsRequest;
import org.apache.kafka.common.requests.ListPartitionReassignmentsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class ListPartitionReassignmentsAuthorizeStrategy
    implements AuthorizeStrategy<ListPartitionReassignmentsRequest, ListPartitionReassignmentsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // DESCRIBE operation on the CLUSTER resource
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(
            authorizations,
            Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
            ctx)
        ) {
            // The exception is built from the error alone, so the caller receives a cluster-level
            // authorization failure.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
