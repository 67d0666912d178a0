/*
 * Used for LIST_TRANSACTIONS: removes from the response every transaction state whose
 * transactional id the client may not DESCRIBE, returning whether any was removed.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ListTransactionsResponseData;
import org.apache.kafka.common.requests.ListTransactionsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Filter transaction states based on the user permission
 *
 */
public class ListTransactionsResponseUpdateStrategy implements ResponseUpdateStrategy<ListTransactionsResponse> {

  @Override
  public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
    List<ListTransactionsResponseData.TransactionState> transactionStates = castResponse(ctx).data().transactionStates();

    // Applied unconditionally, unlike the group listing, so there is no cluster-level bypass;
    // removeIf edits the response in place.
    return transactionStates.removeIf(transactionState -> {
      Action action = Action.create(AclOperation.DESCRIBE, ResourceType.TRANSACTIONAL_ID, transactionState.transactionalId());
      return !Authorizer.isAuthorized(configuredAuthorization, action, ctx);
    });
  }
}
