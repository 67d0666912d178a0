/*
 * Rejects an AlterClientQuotas request unless the authorizations grant ALTER_CONFIGS on the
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
import org.apache.kafka.common.requests.AlterClientQuotasRequest;
import org.apache.kafka.common.requests.AlterClientQuotasResponse;
import org.apache.kafka.common.resource.ResourceType;

public class AlterClientQuotasAuthorizeStrategy implements AuthorizeStrategy<AlterClientQuotasRequest, AlterClientQuotasResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Matched on resource type and operation only, with no resource name, so no
        // per-quota-entity checks take place.
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.ALTER_CONFIGS, ResourceType.CLUSTER),
                ctx
            )
        ) {
            // The whole request fails; individual quota entries are neither filtered nor reported
            // one by one.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
