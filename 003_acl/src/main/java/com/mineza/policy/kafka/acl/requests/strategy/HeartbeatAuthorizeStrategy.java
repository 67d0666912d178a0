/*
 * Lets a heartbeat through only if the caller holds READ on the consumer group named in the
 * request; otherwise it throws GROUP_AUTHORIZATION_FAILED carrying that group id.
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
import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.HeartbeatResponse;
import org.apache.kafka.common.resource.ResourceType;

public class HeartbeatAuthorizeStrategy implements AuthorizeStrategy<HeartbeatRequest, HeartbeatResponse> {

  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    HeartbeatRequest request = castRequest(ctx);

    // The member needs READ on its group
    if (
      !Authorizer.isAuthorized(
        authorizations,
        Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()),
        ctx
      )
    ) {
      // The group id is passed to the exception so the denial names the group; a single group is
      // checked, so at most one name is reported.
      throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, request.data().groupId());
    }
  }
}
