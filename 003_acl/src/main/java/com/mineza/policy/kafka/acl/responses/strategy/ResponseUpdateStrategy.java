/*
 * Contract for the per-API rewriters: each takes the execution context and configured
 * authorizations, edits the response in place and reports whether it changed.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.requests.AbstractResponse;

public interface ResponseUpdateStrategy<R extends AbstractResponse> {
    boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization);

    @SuppressWarnings("unchecked")
    default R castResponse(KafkaExecutionContext ctx) {
        // The unchecked cast fails with ClassCastException only where the result is used as the
        // concrete type, so each strategy must be registered under its matching API key.
        return (R) ctx.response().delegate();
    }
}
