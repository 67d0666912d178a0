/*
 * Used for DESCRIBE_GROUPS: requests below version 3 or without the authorized-operations flag are
 * passed through, and otherwise each successful group's bitfield is recomputed from the configured
 * authorizations, returning whether any group's value changed.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Recomputes the authorized operations of each described group from the configured ACLs
 * (request version 3 and above).
 */
public class DescribeGroupsResponseUpdateStrategy implements ResponseUpdateStrategy<DescribeGroupsResponse> {

  @Override
  public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
    DescribeGroupsRequest request = ctx.request().delegate();

    // The version is tested first so the flag is read only on requests at version 3 or above.
    if (request.version() < 3 || !request.data().includeAuthorizedOperations()) {
      return false; // No need to modify the response
    }

    // Cast only once the request qualifies, so skipped requests never touch the response.
    DescribeGroupsResponse response = castResponse(ctx);
    // Atomic holder so the lambda below can record a change.
    AtomicBoolean updated = new AtomicBoolean(false);

    response
            .data()
            .groups()
            .stream()
            .filter(g -> g.errorCode() == Errors.NONE.code())
            .forEach(group -> {

              int authorizedOperations =
                      Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.GROUP, group.groupId());

              // Example: a computed value equal to the broker's leaves the group untouched and the
              // result false.
              if (authorizedOperations != group.authorizedOperations()) {
                group.setAuthorizedOperations(authorizedOperations);
                updated.set(true);
              }
            });

    return updated.get();
  }
}
