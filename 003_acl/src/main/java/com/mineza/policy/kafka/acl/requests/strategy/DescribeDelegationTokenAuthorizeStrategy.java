/*
 * Refuses every DescribeDelegationToken request up front by throwing an AclException with
 * DELEGATION_TOKEN_AUTH_DISABLED, whatever authorizations are given.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeDelegationTokenRequest;
import org.apache.kafka.common.requests.DescribeDelegationTokenResponse;

public class DescribeDelegationTokenAuthorizeStrategy
    implements AuthorizeStrategy<DescribeDelegationTokenRequest, DescribeDelegationTokenResponse> {

    /**
     * The context and authorizations are ignored, and the exception carries only the error code,
     * with no prebuilt response.
     */
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // Delegation tokens are not supported: return an error response without broker call
        throw  new AclException(Errors.DELEGATION_TOKEN_AUTH_DISABLED);
    }
}
