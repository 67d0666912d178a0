/*
 * Authorizes a find-coordinator request by checking access for each key it names, with the
 * resource and operation chosen by the key type. authorize picks the single legacy key or the key
 * list by request version and hands it to authorizeCoordinatorKeys, which for groups and
 * transactional ids throws listing every denied key rather than only the first.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.apache.kafka.common.resource.ResourceType;

public class FindCoordinatorAuthorizeStrategy implements AuthorizeStrategy<FindCoordinatorRequest, FindCoordinatorResponse> {

  @Override
  public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
    FindCoordinatorRequest request = castRequest(ctx);
    FindCoordinatorRequestData requestData = request.data();
    final FindCoordinatorRequest.CoordinatorType coordinatorType = FindCoordinatorRequest.CoordinatorType.forId(requestData.keyType());
    final short version = request.version();

    // Versions below 4 carry one key in a single field, while version 4 and later carry a list;
    // e.g. a version 3 request for group g becomes [g].
    final List<String> coordinatorKeys = (version < 4)
      ? List.of(requestData.key())
      : requestData.coordinatorKeys();

    authorizeCoordinatorKeys(ctx, authorizations, coordinatorType, coordinatorKeys);
  }

  private void authorizeCoordinatorKeys(
    KafkaExecutionContext ctx,
    List<Authorization> authorizations,
    FindCoordinatorRequest.CoordinatorType coordinatorType,
    List<String> coordinatorKeys
  ) throws AclException {
    // Arrow cases do not fall through, so only the branch for this coordinator type runs.
    switch (coordinatorType) {
      case GROUP -> {
        final List<String> unauthorizedGroups = coordinatorKeys
          .stream()
          .filter(key ->
            !Authorizer.isAuthorized(
              authorizations,
              Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, key),
              ctx
            )
          )
          .toList();

        if (!unauthorizedGroups.isEmpty()) {
          throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, unauthorizedGroups);
        }
      }
      case TRANSACTION -> {
        final List<String> unauthorizedTxIds = coordinatorKeys
          .stream()
          .filter(key ->
            !Authorizer.isAuthorized(
              authorizations,
              Action.create(AclOperation.DESCRIBE, ResourceType.TRANSACTIONAL_ID, key),
              ctx
            )
          )
          .toList();

        if (!unauthorizedTxIds.isEmpty()) {
          throw AclException.create(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, unauthorizedTxIds);
        }
      }
      // Share keys are not checked one by one: a non-empty key list needs CLUSTER_ACTION on the
      // cluster, built without a resource name, while an empty list passes.
      case SHARE -> {
        if (
          !coordinatorKeys.isEmpty() &&
          !Authorizer.isAuthorizedByResourceTypeAndOperation(
            authorizations,
            Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER),
            ctx
          )
        ) {
          throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
      }
      // Any other coordinator type passes without a check.
      default -> {}
    }
  }
}
