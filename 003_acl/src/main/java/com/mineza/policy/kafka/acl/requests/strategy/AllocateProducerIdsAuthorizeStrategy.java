/*
 * Rejects an AllocateProducerIds request unless the authorizations grant CLUSTER_ACTION on the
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
import org.apache.kafka.common.requests.AllocateProducerIdsRequest;
import org.apache.kafka.common.requests.AllocateProducerIdsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class AllocateProducerIdsAuthorizeStrategy implements AuthorizeStrategy<AllocateProducerIdsRequest, AllocateProducerIdsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // No resource name is given, so the match rests on resource type and operation alone.
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER),
                ctx
            )
        ) {
            // Unlike the create factory used in other strategies, no resource names or prebuilt
            // response are passed here.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
