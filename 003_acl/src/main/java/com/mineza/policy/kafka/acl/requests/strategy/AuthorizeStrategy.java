/*
 * Defines the contract for ACL checks on one Kafka request type. authorize either throws
 * AclException, trims the request, or registers response actions, and the two cast helpers give
 * typed access to the request and response wrapped in the context.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

public interface AuthorizeStrategy<TRequest extends AbstractRequest, TResponse extends AbstractResponse> {
    int DEFAULT_THROTTLE_MS = 200;

    void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException;

    default TRequest castRequest(KafkaExecutionContext ctx) {
        return ctx.request().<TRequest>delegate();
    }

    default TResponse castResponse(KafkaExecutionContext ctx) {
        return ctx.response().<TResponse>delegate();
    }
}
