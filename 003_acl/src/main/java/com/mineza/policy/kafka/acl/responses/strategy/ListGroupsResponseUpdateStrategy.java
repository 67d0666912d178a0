/*
 * Used for LIST_GROUPS: returns at once when the client may describe the cluster, and otherwise
 * removes listed groups on which it lacks DESCRIBE.
 */
package com.mineza.policy.kafka.acl.responses.strategy;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.requests.ListGroupsResponse;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Filter groups based on the user permission.
 * Nothing is filtered when the user is allowed to describe the cluster.
 *
 */
public class ListGroupsResponseUpdateStrategy implements ResponseUpdateStrategy<ListGroupsResponse> {

  @Override
  public boolean updateResponse(KafkaExecutionContext ctx, List<Authorization> configuredAuthorization) {
    // Cluster DESCRIBE is checked by type and operation only, and if granted every group stays and
    // false is returned.
    if (Authorizer.isAuthorizedByResourceTypeAndOperation(configuredAuthorization, Action.create(AclOperation.DESCRIBE, ResourceType.CLUSTER), ctx)) {
      return false;
    }

    List<ListGroupsResponseData.ListedGroup> groups = castResponse(ctx).data().groups();

    // removeIf edits the response list in place and returns true only if at least one group was
    // dropped.
    return groups.removeIf(group -> {
      Action action = Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, group.groupId());
      return !Authorizer.isAuthorized(configuredAuthorization, action, ctx);
    });
  }
}
