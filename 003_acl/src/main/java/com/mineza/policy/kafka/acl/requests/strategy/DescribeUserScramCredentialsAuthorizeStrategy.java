/*
 * Lets a DescribeUserScramCredentials request through only when the configured authorizations
 * grant DESCRIBE on the cluster, checked by resource type and operation with no resource name.
 * Otherwise it throws CLUSTER_AUTHORIZATION_FAILED.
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
import org.apache.kafka.common.requests.DescribeUserScramCredentialsRequest;
import org.apache.kafka.common.requests.DescribeUserScramCredentialsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeUserScramCredentialsAuthorizeStrategy
    implements AuthorizeStrategy<DescribeUserScramCredentialsRequest, DescribeUserScramCredentialsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
                ctx
            )
        ) {
            // The whole request is rejected. Neither the request nor the response is altered on
            // either path.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
