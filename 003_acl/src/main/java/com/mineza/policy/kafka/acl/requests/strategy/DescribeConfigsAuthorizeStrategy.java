/*
 * Checks DESCRIBE_CONFIGS rights for each resource of a DescribeConfigs request according to its
 * resource type. Broker, broker-logger and client-metrics resources need the cluster-level right,
 * topics need the right on their name, and other types are not checked. Denied resources become
 * UnauthorizedResource records that hold the request entry and its error. If all are denied, an
 * AclException with a full error response is thrown; otherwise the denied entries are dropped from
 * the request and their error results are added to the broker's response.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Objects;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.DescribeConfigsRequestData;
import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeConfigsRequest;
import org.apache.kafka.common.requests.DescribeConfigsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeConfigsAuthorizeStrategy implements AuthorizeStrategy<DescribeConfigsRequest, DescribeConfigsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DescribeConfigsRequest request = castRequest(ctx);

        List<DescribeConfigsRequestData.DescribeConfigsResource> requestResources = request.data().resources();
        List<UnauthorizedResource> unauthorizedResources = requestResources
            .stream()
            .map(
                resource -> {
                    // The raw type byte is mapped to ConfigResource.Type so the switch below can
                    // group the types.
                    ConfigResource.Type resourceType = ConfigResource.Type.forId(resource.resourceType());
                    switch (resourceType) {
                        // These three types share one cluster-wide check that ignores the resource
                        // name, so every such resource in the request gets the same outcome.
                        case BROKER, BROKER_LOGGER, CLIENT_METRICS:
                            if (
                                !Authorizer.isAuthorizedByResourceTypeAndOperation(
                                    authorizations,
                                    Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.CLUSTER),
                                    ctx
                                )
                            ) {
                                return new UnauthorizedResource(resource, Errors.CLUSTER_AUTHORIZATION_FAILED);
                            }
                            break;
                        case TOPIC:
                            // Topics are checked by name, so a request for topics a and b can deny
                            // one and keep the other.
                            if (
                                !Authorizer.isAuthorized(
                                    authorizations,
                                    Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.TOPIC, resource.resourceName()),
                                    ctx
                                )
                            ) {
                                return new UnauthorizedResource(resource, Errors.TOPIC_AUTHORIZATION_FAILED);
                            }
                            break;
                        // Any other type returns null here, so it is never flagged and stays in
                        // the request.
                        default:
                            break;
                    }
                    return null;
                }
            )
            .filter(Objects::nonNull)
            .toList();

        if (!unauthorizedResources.isEmpty()) {
            List<DescribeConfigsResponseData.DescribeConfigsResult> unauthorizedResponseResources = unauthorizedResources
                .stream()
                .map(UnauthorizedResource::getDescribeConfigsResult)
                .toList();

            List<DescribeConfigsRequestData.DescribeConfigsResource> unauthorizedDescribeConfigsResources = unauthorizedResources
                .stream()
                .map(UnauthorizedResource::describeConfigsResource)
                .toList();

            // Results keep request order and only denied resources remain, so equality means
            // nothing was allowed.
            if (requestResources.equals(unauthorizedDescribeConfigsResources)) {
                // Every resource is unauthorized: return an error response without broker call
                DescribeConfigsResponse response = new DescribeConfigsResponse(
                    new DescribeConfigsResponseData().setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS).setResults(unauthorizedResponseResources)
                );
                // The listed names come from the request, which in this branch equals the denied
                // set.
                throw AclException.create(
                    Errors.CLUSTER_AUTHORIZATION_FAILED,
                    requestResources
                        .stream()
                        .map(DescribeConfigsRequestData.DescribeConfigsResource::resourceName)
                        .toList(),
                    response
                );
            } else {
                // Removes the denied entries from the request's own list, every equal copy
                // included, and the next call flags the request so the trimmed list is sent.
                requestResources.removeAll(unauthorizedDescribeConfigsResources);
                ctx.request().notifyChange();
                // When the broker replies, the prebuilt error results are added after its own
                // results so the client gets one result per resource it asked about.
                ctx.addActionOnResponse(
                    responseCtx ->
                        Completable.fromRunnable(
                            () -> {
                                DescribeConfigsResponse describeConfigsResponse = castResponse(responseCtx);
                                DescribeConfigsResponseData responseData = describeConfigsResponse.data();
                                responseData.results().addAll(unauthorizedResponseResources);
                                responseCtx.response().notifyChange();
                            }
                        )
                );
            }
        }
    }

    /**
     * Keeps the error for each resource, because cluster-checked and topic-checked denials carry
     * different codes.
     */
    private record UnauthorizedResource(
        DescribeConfigsRequestData.DescribeConfigsResource describeConfigsResource,
        Errors error) {

        /**
         * Builds a fresh result on each call, echoing the resource name and type with the stored
         * error code and message and an empty config list; a denied topic t yields name t, the
         * topic type and TOPIC_AUTHORIZATION_FAILED.
         */
        DescribeConfigsResponseData.DescribeConfigsResult getDescribeConfigsResult() {
            DescribeConfigsResponseData.DescribeConfigsResult responseResource = new DescribeConfigsResponseData.DescribeConfigsResult();
            responseResource.setErrorCode(error.code());
            responseResource.setErrorMessage(error.message());
            responseResource.setResourceName(describeConfigsResource.resourceName());
            responseResource.setResourceType(describeConfigsResource.resourceType());
            responseResource.setConfigs(List.of());
            return responseResource;
        }
    }
}
