/*
 * Used for DESCRIBE_TRANSACTIONS: strips, inside every transaction state, the topics on which the
 * client lacks DESCRIBE, and returns whether any topic was removed.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.DescribeTransactionsResponseData;
import org.apache.kafka.common.requests.DescribeTransactionsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Removes from each transaction state the topics the client is not allowed to describe.
 *
 */
public class DescribeTransactionsResponseUpdateStrategy implements ResponseUpdateStrategy<DescribeTransactionsResponse> {

    @Override
    public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
      List<DescribeTransactionsResponseData.TransactionState> transactionStates = castResponse(ctx).data().transactionStates();

      // Results are collected into a list before being tested, because anyMatch on this stream
      // would stop at the first state with a removal and leave later states unfiltered.
      List<Boolean> removeIfResult = transactionStates.stream()
              .map(transactionState -> transactionState.topics().removeIf(topic -> {
                  Action action = Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.topic());
                  return !Authorizer.isAuthorized(configuredAuthorization, action, ctx);
              }))
              .toList();

      // Example: removals of [false, true, false] across three states return true.
      return removeIfResult.stream().anyMatch(isRemoved -> isRemoved);
    }
}
