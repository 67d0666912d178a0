/*
 * Gates ACL deletion on ALTER for the cluster resource type, matched by type and operation only,
 * without looking at the deletion filters in the request. A refusal throws AclException with
 * CLUSTER_AUTHORIZATION_FAILED and no prebuilt response. Otherwise the request is forwarded
 * unchanged and no response action is registered.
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
import org.apache.kafka.common.requests.DeleteAclsRequest;
import org.apache.kafka.common.requests.DeleteAclsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DeleteAclsAuthorizeStrategy implements AuthorizeStrategy<DeleteAclsRequest, DeleteAclsResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.ALTER, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
