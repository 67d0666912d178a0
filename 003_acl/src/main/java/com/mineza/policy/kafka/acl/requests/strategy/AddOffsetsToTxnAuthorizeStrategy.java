/*
 * Authorizes an AddOffsetsToTxn request by checking two permissions in turn: WRITE on the
 * request's transactional id, then READ on its consumer group. The first check that fails throws
 * an AclException naming that resource. When both pass, the method returns and leaves the request
 * untouched.
 */
package com.mineza.policy.kafka.acl.requests.strategy;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.AddOffsetsToTxnRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AddOffsetsToTxnRequest;
import org.apache.kafka.common.requests.AddOffsetsToTxnResponse;
import org.apache.kafka.common.resource.ResourceType;

public class AddOffsetsToTxnAuthorizeStrategy implements AuthorizeStrategy<AddOffsetsToTxnRequest, AddOffsetsToTxnResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        final AddOffsetsToTxnRequestData requestData = castRequest(ctx).data();

        // The transactional id is checked first, so a request denied on both resources reports
        // only the transactional id failure and never reaches the group check.
        if (
            !Authorizer.isAuthorized(
                authorizations,
                Action.create(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, requestData.transactionalId()),
                ctx
            )
        ) {
            throw AclException.create(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, requestData.transactionalId());
        }

        // Reached only after the transactional id passed; a denied group throws with the group id
        // as the named resource.
        if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.READ, ResourceType.GROUP, requestData.groupId()), ctx)) {
            throw AclException.create(Errors.GROUP_AUTHORIZATION_FAILED, requestData.groupId());
        }
    }
}
