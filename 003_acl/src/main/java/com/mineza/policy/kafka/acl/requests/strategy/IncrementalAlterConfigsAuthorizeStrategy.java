/*
 * Authorizes an incremental alter-configs request resource by resource through AlterConfigsHelper.
 * Distinct resources are checked; if all are denied the request is rejected with a prebuilt
 * response holding one error entry per denied resource. Otherwise the denied ones are removed from
 * the request and their error entries are appended to the broker's response by a response action,
 * so the allowed changes still go through.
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
import org.apache.kafka.common.message.IncrementalAlterConfigsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.IncrementalAlterConfigsRequest;
import org.apache.kafka.common.requests.IncrementalAlterConfigsResponse;

public class IncrementalAlterConfigsAuthorizeStrategy
  implements AuthorizeStrategy<IncrementalAlterConfigsRequest, IncrementalAlterConfigsResponse> {

  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    IncrementalAlterConfigsRequest request = castRequest(ctx);
    // An empty resource list returns at once; the later steps would find nothing to check or
    // remove anyway.
    if (request.data().resources().isEmpty()) {
      // Nothing to authorize
      return;
    }
    // Collected into a set keyed by type and name, so a resource listed twice is checked once and
    // the all-denied test below compares distinct resources.
    Set<ConfigResource> configResources = request
      .data()
      .resources()
      .stream()
      .map(resource -> new ConfigResource(ConfigResource.Type.forId(resource.resourceType()), resource.resourceName()))
      .collect(Collectors.toSet());
    final List<AlterConfigsHelper.AuthorizationCheckResult> unauthorizedAlterResources = configResources
      .stream()
      // Broker loggers, like brokers, need ALTER_CONFIGS on the cluster; the helper checks them.
      .map(configResource -> AlterConfigsHelper.authorizeAlterResource(ctx, authorizations, configResource))
      .filter(r -> r.error() != Errors.NONE)
      .toList();

    if (!unauthorizedAlterResources.isEmpty()) {
      // Each entry carries the check's error code and message together with the resource name and
      // type id, the same pair the request uses to identify a resource.
      List<IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse> unauthorizedResponseResources = unauthorizedAlterResources
        .stream()
        .map(r -> {
          IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse responseResource =
            new IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse();
          responseResource.setErrorCode(r.error().code());
          responseResource.setErrorMessage(r.error().message());
          responseResource.setResourceName(r.configResource().name());
          responseResource.setResourceType(r.configResource().type().id());
          return responseResource;
        })
        .toList();
      // E.g. resources {topic a, broker 1} with only broker 1 denied fail this test and fall
      // through to the partial removal below.
      if (
        configResources.equals(
          unauthorizedAlterResources
            .stream()
            .map(AlterConfigsHelper.AuthorizationCheckResult::configResource)
            .collect(Collectors.toSet())
        )
      ) {
        // Every requested resource is unauthorized, so we reject the whole request
        throw AclException.create(
          Errors.CLUSTER_AUTHORIZATION_FAILED,
          configResources.stream().map(ConfigResource::name).toList(),
          new IncrementalAlterConfigsResponse(
            new IncrementalAlterConfigsResponseData().setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS).setResponses(unauthorizedResponseResources)
          )
        );
      }
      // Removes every request entry with the same name and type id, including duplicates of a
      // denied resource.
      unauthorizedResponseResources.forEach(r ->
        request
          .data()
          .resources()
          .removeIf(
            resource -> resource.resourceName().equals(r.resourceName()) && resource.resourceType() == r.resourceType()
          )
      );
      ctx.request().notifyChange();
      // The error entries are appended after the broker replies, since the broker never received
      // those resources.
      ctx.addActionOnResponse(responseCtx ->
          Completable.fromRunnable(() -> {
            IncrementalAlterConfigsResponse alterConfigsResponse = castResponse(responseCtx);
            IncrementalAlterConfigsResponseData responseData = alterConfigsResponse.data();
            responseData.responses().addAll(unauthorizedResponseResources);
            responseCtx.response().notifyChange();
          })
        );
    }
  }
}
