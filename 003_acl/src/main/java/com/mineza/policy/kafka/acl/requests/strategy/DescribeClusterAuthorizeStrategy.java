/*
 * Rewrites the cluster authorized-operations value in a DescribeCluster response to match the
 * policy's authorizations. Nothing is checked or blocked on the way in. When the client asked for
 * authorized operations, a response action computes the value and replaces the broker's value.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.requests.DescribeClusterRequest;
import org.apache.kafka.common.requests.DescribeClusterResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeClusterAuthorizeStrategy implements AuthorizeStrategy<DescribeClusterRequest, DescribeClusterResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DescribeClusterRequest request = castRequest(ctx);

        if (!request.data().includeClusterAuthorizedOperations()) {
            // No need to check authorization if the client does not request authorized operations
            return;
        }

        // The request context ctx and the authorizations are captured here and used later, when
        // the response arrives.
        ctx.addActionOnResponse(
            responseCtx ->
                Completable.fromRunnable(
                    () -> {
                        DescribeClusterResponse response = castResponse(responseCtx);

                        boolean isAuthorized = Authorizer.isAuthorizedByResourceTypeAndOperation(
                            authorizations,
                            Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER),
                            ctx
                        );

                        // Without DESCRIBE on the cluster, the value is forced to 0; otherwise
                        // Operation.getAuthorizedOperations derives it from the authorizations.
                        int authorizedOperations = isAuthorized ? Operation.getAuthorizedOperations(ctx, authorizations, ResourceType.CLUSTER) : 0;
                        // The response is changed and flagged only when the computed value differs
                        // from the value the broker sent.
                        if (authorizedOperations != response.data().clusterAuthorizedOperations()) {
                            response.data().setClusterAuthorizedOperations(authorizedOperations);
                            responseCtx.response().notifyChange();
                        }
                    }
                )
        );
    }
}
