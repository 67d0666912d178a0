/*
 * Filters a ListTransactions response rather than blocking the request: nothing is checked before
 * forwarding. A response action later removes every transaction state whose transactional id lacks
 * DESCRIBE. The filtering runs inside a Completable, and that Completable may be moved to the IO
 * scheduler.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ListTransactionsResponseData;
import org.apache.kafka.common.requests.ListTransactionsRequest;
import org.apache.kafka.common.requests.ListTransactionsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * ACL requirements:
 * <p>
 * Only the transactional IDs where DESCRIBE TRANSACTIONAL_ID is allowed are returned.
 * - DESCRIBE operation on the TRANSACTIONAL_ID resource
 */
public class ListTransactionsAuthorizeStrategy implements AuthorizeStrategy<ListTransactionsRequest, ListTransactionsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) throws AclException {
        // The request always passes. Filtering is deferred to this action, which returns the
        // Completable that performs it.
        ctx.addActionOnResponse(ctxResponse -> {
            List<ListTransactionsResponseData.TransactionState> transactionStates =
                castResponse(ctx).data().transactionStates();

            // The decision is computed before any filtering, from the unfiltered list and the
            // TRANSACTIONAL_ID resource type, and it selects the scheduler used below.
            boolean useSchedulerIO = Authorizer.useSchedulerIO(
                transactionStates,
                Operation.ResourceType.TRANSACTIONAL_ID,
                configuredAuthorization,
                ctx
            );

            var update = Completable.fromRunnable(() -> {
                // removeIf mutates the response's own list in place. For example, states for "tx1"
                // and "tx2", with DESCRIBE only on "tx1", leave just "tx1".
                boolean hasChanged = transactionStates.removeIf(transactionState -> {
                    var action = Action.create(AclOperation.DESCRIBE, ResourceType.TRANSACTIONAL_ID, transactionState.transactionalId());
                    return !Authorizer.isAuthorized(configuredAuthorization, action, ctx);
                });

                // Notifying only when something was removed keeps an untouched response from being
                // flagged as changed.
                if (hasChanged) {
                    ctxResponse.response().notifyChange();
                }
            });

            // With the flag set, the filtering runs on the IO scheduler and downstream work
            // resumes on the computation scheduler.
            if (useSchedulerIO) {
                return update.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation());
            }

            return update;
        });
    }
}
