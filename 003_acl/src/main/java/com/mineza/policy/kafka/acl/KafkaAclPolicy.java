/*
 * Gravitee Kafka policy that checks incoming requests against the configured ACL authorizations.
 * It either lets a request through or stops it with a Kafka error. Requests whose API key has no
 * entry in RequestAuthorizer's strategy map pass untouched. All other requests go to
 * RequestAuthorizer, and an AclException it throws becomes the reply that interrupts the request.
 */
package com.mineza.policy.kafka.acl;

import com.mineza.policy.kafka.acl.authorizer.AclException;
import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.KafkaAclPolicyConfiguration;
import com.mineza.policy.kafka.acl.requests.RequestAuthorizer;
import com.mineza.policy.kafka.acl.utils.ApiLog;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.ApiKeys;

@RequiredArgsConstructor
@Slf4j
public class KafkaAclPolicy implements KafkaPolicy {

    private final KafkaAclPolicyConfiguration configuration;

    /**
     * Built once from the keys of RequestAuthorizer.REQUEST_STRATEGIES when the class loads, so
     * only API keys with a strategy there are ever checked.
     */
    protected static final List<ApiKeys> protectedApiKeys = RequestAuthorizer.REQUEST_STRATEGIES.keySet().stream().toList();

    @Override
    public String id() {
        return "kafka-acl";
    }

    @Override
    public Completable onRequest(KafkaExecutionContext requestCtx) {
        // Deferred so the check runs when the Completable is subscribed rather than when onRequest
        // is called.
        return Completable.defer(() -> {
            if (!protectedApiKeys.contains(requestCtx.apiKey())) {
                return Completable.complete();
            }

            List<Authorization> authorizations = configuration.getAuthorizations();

            try {
                RequestAuthorizer.authorize(requestCtx, authorizations);

                return Completable.complete();
            } catch (AclException e) {
                ApiLog.debug(requestCtx, log, e.getMessage(), e);
                // A full response built by the authorizer takes precedence; otherwise the request
                // is interrupted with the bare error code.
                if (e.getErrorResponse() != null) {
                    return requestCtx.interruptWith(e.getErrorResponse());
                }
                return requestCtx.interruptWith(e.getErrors());
            }
        });
    }
}
