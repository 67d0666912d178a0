/*
 * Lets an Envelope request through only when the configured authorizations grant CLUSTER_ACTION on
 * the cluster, checked by resource type and operation alone. Otherwise it throws
 * CLUSTER_AUTHORIZATION_FAILED.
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
import org.apache.kafka.common.requests.EnvelopeRequest;
import org.apache.kafka.common.requests.EnvelopeResponse;
import org.apache.kafka.common.resource.ResourceType;

public class EnvelopeAuthorizeStrategy implements AuthorizeStrategy<EnvelopeRequest, EnvelopeResponse> {

    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        if (
            !Authorizer.isAuthorizedByResourceTypeAndOperation(
                authorizations,
                Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER),
                ctx
            )
        ) {
            // The wrapped request is not inspected here. The cluster-level decision alone settles
            // the envelope.
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
