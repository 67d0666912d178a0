/*
 * Runs the response step of the ACL policy: the API key of the Kafka response picks one strategy
 * from a fixed table, and that strategy filters or rewrites the response in place from the
 * configured authorizations. Keys without a strategy pass through untouched, and the boolean
 * result tells the caller whether the response was changed.
 */
package com.mineza.policy.kafka.acl.responses;

import com.google.common.annotations.VisibleForTesting;
import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.responses.strategy.ConsumerGroupDescribeResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.CreateTopicsResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.DescribeClusterResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.DescribeGroupsResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.DescribeTransactionsResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.ListGroupsResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.ListTransactionsResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.MetadataResponseUpdateStrategy;
import com.mineza.policy.kafka.acl.responses.strategy.ResponseUpdateStrategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;

public class ResponseUpdater {

  /**
   * Immutable table with one stateless strategy instance per key, shared by all calls; a new
   * response type is handled only after its strategy is added here.
   */
  @VisibleForTesting
  public static final Map<ApiKeys, ResponseUpdateStrategy<?>> RESPONSE_STRATEGIES =
          Map.ofEntries(
                  Map.entry(ApiKeys.METADATA, new MetadataResponseUpdateStrategy()),
                  Map.entry(ApiKeys.CREATE_TOPICS, new CreateTopicsResponseUpdateStrategy()),
                  Map.entry(ApiKeys.LIST_GROUPS, new ListGroupsResponseUpdateStrategy()),
                  Map.entry(ApiKeys.DESCRIBE_CLUSTER, new DescribeClusterResponseUpdateStrategy()),
                  Map.entry(ApiKeys.DESCRIBE_TRANSACTIONS, new DescribeTransactionsResponseUpdateStrategy()),
                  Map.entry(ApiKeys.LIST_TRANSACTIONS, new ListTransactionsResponseUpdateStrategy()),
                  Map.entry(ApiKeys.CONSUMER_GROUP_DESCRIBE, new ConsumerGroupDescribeResponseUpdateStrategy()),
                  Map.entry(ApiKeys.DESCRIBE_GROUPS, new DescribeGroupsResponseUpdateStrategy())
          );

  /**
   * Applies the strategy registered for the API key of the response.
   * When such a strategy exists but no authorization is configured, CLUSTER_AUTHORIZATION_FAILED is raised.
   */
  public static boolean update(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    // A null result means the response needs no ACL rewriting.
    ResponseUpdateStrategy<?> strategy = RESPONSE_STRATEGIES.get(ctx.apiKey());

    // The empty check is reached only for registered keys, so an unregistered key with no
    // authorizations still returns false instead of failing.
    if (strategy != null && authorizations.isEmpty()) {
      throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
    }

    // Short-circuits on a null strategy, so updateResponse runs only for registered keys and its
    // own result becomes the answer.
    return strategy != null && strategy.updateResponse(ctx, authorizations);
  }
}
