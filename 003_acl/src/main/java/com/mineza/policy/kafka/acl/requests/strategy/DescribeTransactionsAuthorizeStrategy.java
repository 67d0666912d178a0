/*
 * Enforces DESCRIBE on transactional ids in a DescribeTransactions request and on the topics
 * listed inside each returned transaction. authorize checks each id. If all are denied, it throws
 * with a prebuilt response of TRANSACTIONAL_ID_AUTHORIZATION_FAILED states. If some are denied, it
 * removes them from the request and registers a response action that appends error states for
 * them. Each reply from upstream then goes through removeUnauthorizedTransactionTopics, which
 * drops topic entries the caller may not describe, optionally on the IO scheduler.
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
import org.apache.kafka.common.message.DescribeTransactionsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeTransactionsRequest;
import org.apache.kafka.common.requests.DescribeTransactionsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DescribeTransactionsAuthorizeStrategy implements AuthorizeStrategy<DescribeTransactionsRequest, DescribeTransactionsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        DescribeTransactionsRequest request = castRequest(ctx);

        // The filter keeps request order, so this list equals the requested ids exactly when none
        // passed. An empty id list falls to the else branch.
        List<String> unauthorizedTransactionIds = request
            .data()
            .transactionalIds()
            .stream()
            .filter(transactionalId ->
                !Authorizer.isAuthorized(
                    authorizations,
                    Action.create(AclOperation.DESCRIBE, ResourceType.TRANSACTIONAL_ID, transactionalId),
                    ctx
                )
            )
            .toList();

        if (!unauthorizedTransactionIds.isEmpty()) {
            // Built once and shared by the rejection response and the response action. Each state
            // holds only the id and the error code.
            List<DescribeTransactionsResponseData.TransactionState> unauthorizedTransactionStates = unauthorizedTransactionIds
                .stream()
                .map(transactionalId ->
                    new DescribeTransactionsResponseData.TransactionState()
                        .setTransactionalId(transactionalId)
                        .setErrorCode(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED.code())
                )
                .toList();

            if (unauthorizedTransactionIds.equals(request.data().transactionalIds())) {
                // All transactionalIds are unauthorized, so we directly return an error
                DescribeTransactionsResponseData responseData = new DescribeTransactionsResponseData();
                responseData.setTransactionStates(unauthorizedTransactionStates);
                responseData.setThrottleTimeMs(AuthorizeStrategy.DEFAULT_THROTTLE_MS);
                throw AclException.create(
                    Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED,
                    unauthorizedTransactionIds,
                    new DescribeTransactionsResponse(responseData)
                );
            } else {
                // Only some transactionalIds are unauthorized, we remove them from the request
                request.data().transactionalIds().removeAll(unauthorizedTransactionIds);
                // Flagged after removeAll so the gateway sees the request without the denied ids.
                ctx.request().notifyChange();

                ctx.addActionOnResponse(ctxResponse -> {
                    DescribeTransactionsResponse response = castResponse(ctxResponse);
                    response.data().transactionStates().addAll(unauthorizedTransactionStates);
                    ctxResponse.response().notifyChange();

                    // The denied states are appended before topic filtering, so the filter below
                    // walks them together with the upstream states.
                    return removeUnauthorizedTransactionTopics(ctxResponse, response, authorizations);
                });
            }
        } else {
            // All transactionalIds are authorized, only unauthorized topics are removed from the response
            ctx.addActionOnResponse(responseCtx ->
                removeUnauthorizedTransactionTopics(responseCtx, castResponse(responseCtx), authorizations)
            );
        }
    }

    /**
     * The topic list for useSchedulerIO is gathered when this method is called, from the states
     * present at that moment. The removal itself waits inside the returned Completable until it is
     * subscribed.
     */
    private Completable removeUnauthorizedTransactionTopics(
        KafkaExecutionContext ctx,
        DescribeTransactionsResponse response,
        List<Authorization> configuredAuthorization
    ) {
        List<DescribeTransactionsResponseData.TransactionState> transactionStates = response.data().transactionStates();

        List<DescribeTransactionsResponseData.TopicData> topics = transactionStates
            .stream()
            .flatMap(transactionState -> transactionState.topics().stream())
            .toList();

        boolean useSchedulerIO = Authorizer.useSchedulerIO(topics, Operation.ResourceType.TOPIC, configuredAuthorization, ctx);

        Completable update = Completable.fromRunnable(() -> {
            // Remove unauthorized topics from the transaction states
            List<Boolean> removeIfResult = transactionStates
                .stream()
                .map(transactionState ->
                    transactionState
                        .topics()
                        .removeIf(topic ->
                            !Authorizer.isAuthorized(
                                configuredAuthorization,
                                Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, topic.topic()),
                                ctx
                            )
                        )
                )
                .toList();

            // The response is flagged once, and only when at least one state lost a topic.
            if (removeIfResult.stream().anyMatch(isRemoved -> isRemoved)) {
                ctx.response().notifyChange();
            }
        });

        if (useSchedulerIO) {
            // The topic lookups then run on an IO thread, and downstream work continues on the
            // computation scheduler.
            return update.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation());
        }
        return update;
    }
}
