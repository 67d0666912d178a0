/*
 * Rejects every delegation-token renewal request outright, without reading the request or
 * consulting the configured authorizations, so no renewal ever passes this policy.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.RenewDelegationTokenRequest;
import org.apache.kafka.common.requests.RenewDelegationTokenResponse;

public class RenewDelegationTokenAuthorizeStrategy implements AuthorizeStrategy<RenewDelegationTokenRequest, RenewDelegationTokenResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Thrown unconditionally, so the contents of the authorizations list, including an empty
        // one, never change the outcome.
        throw new AclException(Errors.DELEGATION_TOKEN_AUTH_DISABLED);
    }
}
