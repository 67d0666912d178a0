package com.mineza.policy.kafka.acl.requests.helpers;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;
import com.mineza.policy.kafka.acl.configuration.Authorization;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.resource.ResourceType;

public class AlterConfigsHelper {

    /**
     * Check if altering the config resource is authorized.
     *
     * @param ctx                    the execution context
     * @param authorizations         the authorizations
     * @param config the config
     * @return the {@link AuthorizationCheckResult}, the error code is {@link Errors#NONE} if altering the resource is authorized
     */
    public static AuthorizationCheckResult authorizeAlterResource(
        KafkaExecutionContext ctx,
        List<Authorization> authorizations,
        ConfigResource config
    ) {
        // Only the resource type decides which permission is checked. Broker, broker-logger and
        // client-metrics configs need ALTER_CONFIGS on the cluster; topic configs need it on the
        // named topic. Any other type is let through unchecked.
        switch (config.type()) {
            case BROKER, BROKER_LOGGER, CLIENT_METRICS -> {
                if (
                    !Authorizer.isAuthorizedByResourceTypeAndOperation(
                        authorizations,
                        Action.create(AclOperation.ALTER_CONFIGS, ResourceType.CLUSTER),
                        ctx
                    )
                ) {
                    // Each case returns its own result, so one denied resource does not stop the
                    // caller from checking the others in the same request.
                    return new AuthorizationCheckResult(config, Errors.CLUSTER_AUTHORIZATION_FAILED);
                }
            }
            case TOPIC -> {
                // The check uses the config name as the topic name. An ACL that matches another
                // topic does not grant this one.
                if (!Authorizer.isAuthorized(authorizations, Action.create(AclOperation.ALTER_CONFIGS, ResourceType.TOPIC, config.name()), ctx)) {
                    return new AuthorizationCheckResult(config, Errors.TOPIC_AUTHORIZATION_FAILED);
                }
            }
            default -> {
                // ignore
            }
        }
        // Reached when the check passes or when the type has no check at all. Errors.NONE
        // therefore means "not denied", not "explicitly allowed".
        return new AuthorizationCheckResult(config, Errors.NONE);
    }

    /**
     * Pairs the resource with its outcome, so callers can build per-resource error entries for the
     * response.
     */
    public record AuthorizationCheckResult(ConfigResource configResource, Errors error) {}
}
