package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ExpireDelegationTokenRequest;
import org.apache.kafka.common.requests.ExpireDelegationTokenResponse;

/**
 * Authorization strategy for expiring delegation tokens; the request is never forwarded because
 * authorize always throws.
 */
public class ExpireDelegationTokenAuthorizeStrategy
  implements AuthorizeStrategy<ExpireDelegationTokenRequest, ExpireDelegationTokenResponse> {

  /**
   * Delegation tokens are not supported, so every request is rejected.
   * @param ctx not used
   * @param authorizations not used
   * @throws AclException with reason {@link Errors#DELEGATION_TOKEN_AUTH_DISABLED}
   */
  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    throw new AclException(Errors.DELEGATION_TOKEN_AUTH_DISABLED);
  }
}
