/*
 * Used for DESCRIBE_CLUSTER: when the client requested cluster authorized operations, the broker's
 * value is replaced by one computed from the configured authorizations, or by 0 if cluster
 * DESCRIBE is not granted.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.requests.DescribeClusterRequest;
import org.apache.kafka.common.requests.DescribeClusterResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Recomputes the cluster authorized operations from the configured ACLs.
 * They are set to 0 when the client is not allowed to describe the cluster.
 */
public class DescribeClusterResponseUpdateStrategy implements ResponseUpdateStrategy<DescribeClusterResponse> {

  @Override
  public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
    DescribeClusterRequest request = ctx.request().delegate();
    DescribeClusterResponse response = castResponse(ctx);

    // If the request did not ask for the field, the response is returned untouched.
    if (!request.data().includeClusterAuthorizedOperations()) {
      return false; // No need to modify the response
    }

    // Only the operation and resource type are checked here, since a cluster action carries no
    // resource name.
    boolean isAuthorized = Authorizer.isAuthorizedByResourceTypeAndOperation(
      configuredAuthorization,
      Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
      ctx
    );

    int authorizedOperations = isAuthorized ?
      Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.CLUSTER) :
      0;

    // Example: if the broker sent 0 and the client lacks DESCRIBE, nothing is written and false is
    // returned.
    if (authorizedOperations != response.data().clusterAuthorizedOperations()) {
      response.data().setClusterAuthorizedOperations(authorizedOperations);
      return true;
    }

    return false;
  }
}
