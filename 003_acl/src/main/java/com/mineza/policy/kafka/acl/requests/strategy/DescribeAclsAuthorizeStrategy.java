/*
 * Gates a DescribeAcls request on a single cluster-wide check: the caller needs DESCRIBE on the
 * CLUSTER resource type, or the request fails with CLUSTER_AUTHORIZATION_FAILED before reaching
 * the broker.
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
import org.apache.kafka.common.requests.DescribeAclsRequest;
import org.apache.kafka.common.requests.DescribeAclsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeAclsAuthorizeStrategy implements AuthorizeStrategy<DescribeAclsRequest, DescribeAclsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // The check uses only the resource type and operation, with no resource name, and the
        // thrown exception carries just the error code, with no prebuilt response.
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
                ctx
            )
        ) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
