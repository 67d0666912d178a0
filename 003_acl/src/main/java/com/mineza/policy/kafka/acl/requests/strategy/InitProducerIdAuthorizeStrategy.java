/*
 * Authorizes a producer-id request: a transactional producer needs WRITE on its transactional id,
 * and a producer without one needs either IDEMPOTENT_WRITE on the cluster or WRITE on topics.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.InitProducerIdRequest;
import org.apache.kafka.common.requests.InitProducerIdResponse;
import org.apache.kafka.common.resource.ResourceType;

public class InitProducerIdAuthorizeStrategy implements AuthorizeStrategy<InitProducerIdRequest, InitProducerIdResponse> {

  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    InitProducerIdRequest request = castRequest(ctx);

    final String transactionalId = request.data().transactionalId();
    // A null transactional id marks a producer without transactions; only then is the
    // cluster-level fallback used.
    if (transactionalId != null) {
      if (
        !Authorizer.isAuthorized(
          authorizations,
          Action.create(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, transactionalId),
          ctx
        )
      ) {
        throw AclException.create(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, transactionalId);
      }
    } else if (
      !Authorizer.isAuthorizedByResourceTypeAndOperation(
        authorizations,
        Action.create(AclOperation.IDEMPOTENT_WRITE, ResourceType.CLUSTER),
        ctx
      ) &&
      !Authorizer.isAuthorizedByResourceTypeAndOperation(
        authorizations,
        Action.create(AclOperation.WRITE, ResourceType.TOPIC),
        ctx
      )
    ) {
      throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
    }
  }
}
