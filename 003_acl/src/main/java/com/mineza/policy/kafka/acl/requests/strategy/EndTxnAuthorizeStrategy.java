/*
 * Lets an EndTxn request through only when the caller holds WRITE on the transactional id it
 * names. Otherwise it throws TRANSACTIONAL_ID_AUTHORIZATION_FAILED for that id. The request and
 * the response are left untouched.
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
import org.apache.kafka.common.requests.EndTxnRequest;
import org.apache.kafka.common.requests.EndTxnResponse;
import org.apache.kafka.common.resource.ResourceType;

public class EndTxnAuthorizeStrategy implements AuthorizeStrategy<EndTxnRequest, EndTxnResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        EndTxnRequest request = castRequest(ctx);

        // The transactional id is passed as the resource name. The cluster-level strategies
        // instead check by type and operation only.
        if (
            !Authorizer.isAuthorized(
                authorizations,
                Action.create(AclOperation.WRITE, ResourceType.TRANSACTIONAL_ID, request.data().transactionalId()),
                ctx
            )
        ) {
            // The exception names the denied id but carries no prebuilt response.
            throw AclException.create(Errors.TRANSACTIONAL_ID_AUTHORIZATION_FAILED, request.data().transactionalId());
        }
    }
}
