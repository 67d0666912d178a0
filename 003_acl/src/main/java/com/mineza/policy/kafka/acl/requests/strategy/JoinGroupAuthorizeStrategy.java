/*
 * Lets a join-group request through only if the caller holds READ on the requested group, the same
 * check heartbeats use; a denial throws GROUP_AUTHORIZATION_FAILED naming that group id.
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
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.JoinGroupResponse;
import org.apache.kafka.common.resource.ResourceType;

public class JoinGroupAuthorizeStrategy implements AuthorizeStrategy<JoinGroupRequest, JoinGroupResponse> {

  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    final JoinGroupRequest request = castRequest(ctx);
    if (
      !Authorizer.isAuthorized(
        authorizations,
        Action.create(AclOperation.READ, ResourceType.GROUP, request.data().groupId()),
        ctx
      )
    ) {
      // The group id from the request is passed so the error names the denied group.
      throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, request.data().groupId());
    }
  }
}
