/*
 * Authorizes a ListClientMetricsResources request by requiring DESCRIBE_CONFIGS on the CLUSTER
 * resource type. The check is made only at the resource-type level. No request content is read,
 * and a denial becomes CLUSTER_AUTHORIZATION_FAILED.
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
import org.apache.kafka.common.requests.ListClientMetricsResourcesRequest;
import org.apache.kafka.common.requests.ListClientMetricsResourcesResponse;
import org.apache.kafka.common.resource.ResourceType;

public class ListClientMetricsResourcesAuthorizeStrategy
    implements AuthorizeStrategy<ListClientMetricsResourcesRequest, ListClientMetricsResourcesResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // DESCRIBECONFIGS on the kafka-cluster resource.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(
            authorizations,
            Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.CLUSTER),
            ctx)
        ) {
            // The error is cluster-scoped because the only resource checked is the cluster. The
            // exception therefore carries no topic or group names.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
