/*
 * Authorizes a Kafka WriteTxnMarkers request by requiring CLUSTER_ACTION on the CLUSTER resource
 * type. A failed check throws an AclException holding the cluster authorization error, and success
 * returns without a value.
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
import org.apache.kafka.common.requests.WriteTxnMarkersRequest;
import org.apache.kafka.common.requests.WriteTxnMarkersResponse;
import org.apache.kafka.common.resource.ResourceType;

public class WriteTxnMarkersAuthorizeStrategy implements AuthorizeStrategy<WriteTxnMarkersRequest, WriteTxnMarkersResponse> {
    @Override
    public void authorize(KafkaExecutionContext ctx, List<Authorization> authorizations) throws AclException {
        // The transaction markers in the request are not examined; only the cluster-level
        // CLUSTER_ACTION permission decides, evaluated against the supplied authorizations and
        // context.
        if (!Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(AclOperation.CLUSTER_ACTION, ResourceType.CLUSTER), ctx)) {
            throw new AclException(Errors.CLUSTER_AUTHORIZATION_FAILED);
        }
    }
}
