/*
 * Rejects every delegation token creation request with DELEGATION_TOKEN_AUTH_DISABLED, whatever
 * the configured authorizations. Neither the context nor the list is read, so no configuration
 * lets such a request reach the broker.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.CreateDelegationTokenRequest;
import org.apache.kafka.common.requests.CreateDelegationTokenResponse;

public class CreateDelegationTokenAuthorizeStrategy implements AuthorizeStrategy<CreateDelegationTokenRequest, CreateDelegationTokenResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        throw new AclException(Errors.DELEGATION_TOKEN_AUTH_DISABLED);
    }
}
