/*
 * Authorizes an AlterConfigs request resource by resource through AlterConfigsHelper. When every
 * requested resource is denied, the request is rejected with a response listing each denial. When
 * only some are denied, those are stripped from the request before it is forwarded, and their
 * error entries are appended to the broker's reply by a registered response action. An empty
 * resource list passes without checks.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.requests.helpers.AlterConfigsHelper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.AlterConfigsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AlterConfigsRequest;
import org.apache.kafka.common.requests.AlterConfigsResponse;

public class AlterConfigsAuthorizeStrategy implements AuthorizeStrategy<AlterConfigsRequest, AlterConfigsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        AlterConfigsRequest request = this.castRequest(ctx);

        if (request.data().resources().isEmpty()) {
            return;
        }

        // Set of type and name pairs from the raw request data, used only to tell whether every
        // resource was denied.
        final Set<ConfigResource> configResources = request
            .data()
            .resources()
            .stream()
            .map(resource -> new ConfigResource(ConfigResource.Type.forId(resource.resourceType()), resource.resourceName()))
            .collect(Collectors.toSet());

        // Checks each key of request.configs(); results with Errors.NONE, including resource types
        // the helper doesn't check, are dropped, leaving only denials.
        final List<AlterConfigsHelper.AuthorizationCheckResult> unauthorizedAlterResources = request
            .configs()
            .keySet()
            .stream()
            .map(config -> AlterConfigsHelper.authorizeAlterResource(ctx, authorizations, config))
            .filter(r -> r.error() != Errors.NONE)
            .toList();

        if (!unauthorizedAlterResources.isEmpty()) {
            final List<AlterConfigsResponseData.AlterConfigsResourceResponse> unauthorizedResponseResources = unauthorizedAlterResources
                .stream()
                .map(r -> {
                    final AlterConfigsResponseData.AlterConfigsResourceResponse responseResource = new AlterConfigsResponseData.AlterConfigsResourceResponse();
                    responseResource.setErrorCode(r.error().code());
                    responseResource.setErrorMessage(r.error().message());
                    responseResource.setResourceName(r.configResource().name());
                    responseResource.setResourceType(r.configResource().type().id());
                    return responseResource;
                })
                .toList();

            // Set equality means every requested resource was denied. Example: topic "a" and
            // broker "1" both denied gives equal sets and a full rejection with
            // CLUSTER_AUTHORIZATION_FAILED as the top-level error, while each entry keeps its own
            // code.
            if (
                configResources.equals(
                    unauthorizedAlterResources.stream().map(AlterConfigsHelper.AuthorizationCheckResult::configResource).collect(Collectors.toSet())
                )
            ) {
                throw AclException.create(
                    Errors.CLUSTER_AUTHORIZATION_FAILED,
                    configResources.stream().map(ConfigResource::name).toList(),
                    new AlterConfigsResponse(
                        new AlterConfigsResponseData()
                            .setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS)
                            .setResponses(unauthorizedResponseResources)
                    )
                );
            }

            // Removes request entries matching both the name and the type id of a denied resource,
            // so a topic and a broker config that share a name are kept apart.
            unauthorizedResponseResources.forEach(r -> {
                request
                    .data()
                    .resources()
                    .removeIf(
                        resource -> resource.resourceName().equals(r.resourceName()) && resource.resourceType() == r.resourceType()
                    );
            });
            // Signals that the request's resource list was changed in place.
            ctx.request().notifyChange();

            // On the broker's reply, appends the prepared denial entries to its responses, so the
            // client sees a result for every resource it asked about.
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    final AlterConfigsResponse alterConfigsResponse = this.castResponse(responseCtx);
                    final AlterConfigsResponseData responseData = alterConfigsResponse.data();
                    responseData.responses().addAll(unauthorizedResponseResources);
                    responseCtx.response().notifyChange();
                })
            );
        }
    }
}
