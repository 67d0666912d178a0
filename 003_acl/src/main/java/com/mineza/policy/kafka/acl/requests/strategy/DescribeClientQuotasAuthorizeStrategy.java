/*
 * Lets a DescribeClientQuotas request through only when the authorizations grant DESCRIBE_CONFIGS
 * on the CLUSTER resource type; otherwise the request is stopped with CLUSTER_AUTHORIZATION_FAILED
 * and never forwarded.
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
import org.apache.kafka.common.requests.DescribeClientQuotasRequest;
import org.apache.kafka.common.requests.DescribeClientQuotasResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeClientQuotasAuthorizeStrategy implements AuthorizeStrategy<DescribeClientQuotasRequest, DescribeClientQuotasResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // No quota entity in the request is inspected: one cluster-level decision covers the whole
        // request, and the exception carries only the error code.
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.CLUSTER),
                ctx
            )
        ) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
