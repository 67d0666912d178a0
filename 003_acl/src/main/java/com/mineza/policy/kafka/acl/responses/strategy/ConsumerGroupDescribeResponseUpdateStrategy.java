/*
 * Used for CONSUMER_GROUP_DESCRIBE: reads the request flag, and only when the client asked for
 * authorized operations does it overwrite each successful group's bitfield and report whether any
 * value differed.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ConsumerGroupDescribeRequest;
import org.apache.kafka.common.requests.ConsumerGroupDescribeResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Recomputes the authorized operations of each described consumer group from the configured ACLs.
 */
public class ConsumerGroupDescribeResponseUpdateStrategy implements ResponseUpdateStrategy<ConsumerGroupDescribeResponse> {

  @Override
  public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
    ConsumerGroupDescribeRequest request = ctx.request().delegate();
    ConsumerGroupDescribeResponse response = castResponse(ctx);

    // Without this flag the client did not ask for the field, so it is left as the broker sent it.
    if (!request.data().includeAuthorizedOperations()) {
      return false; // No need to modify the response
    }

    // Atomic holder because the lambda below cannot assign a local variable.
    AtomicBoolean hasChanged = new AtomicBoolean(false);

    // Groups carrying an error code are skipped and keep the broker's value.
    response
      .data()
      .groups()
      .stream()
      .filter(g -> g.errorCode() == Errors.NONE.code())
      .forEach(group -> {
        int authorizedOperations =
            Operation.getAuthorizedOperations(ctx, configuredAuthorization, ResourceType.GROUP, group.groupId());

        // Writing only on a difference keeps the result false when the broker value already equals
        // the computed one.
        if (authorizedOperations != group.authorizedOperations()) {
          group.setAuthorizedOperations(authorizedOperations);
          hasChanged.set(true);
        }
      });

    return hasChanged.get();
  }
}
