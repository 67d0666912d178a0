/*
 * Static checks that decide whether a request's action is allowed by the configured
 * authorizations. An authorization takes part only if its condition is empty or evaluates to true,
 * and condition results are cached on the connection. A participating authorization allows the
 * action if the filter of any of its resources matches. One such authorization is enough, so an
 * empty list denies everything, and evaluation errors count as a denial instead of propagating.
 * useSchedulerIO asks the filters of the same applicable authorizations whether handling the given
 * resources needs the IO scheduler.
 */
package com.mineza.policy.kafka.acl.authorizer;

import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.utils.ApiLog;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.plugin.cache.common.InMemoryCache;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Authorizer {

    /**
     * Key of the internal connection attribute that holds the per-connection condition cache.
     */
    public static final String ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE = "internal_acl_authorization_cache";
    /**
     * Cached condition results expire after 60 000 ms, so a condition is evaluated again at most
     * about once a minute per connection.
     */
    public static final int AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS = 60_000;

    public static boolean useSchedulerIO(
        Collection<?> resources,
        Operation.ResourceType resourceType,
        List<Authorization> configuredAuthorization,
        KafkaExecutionContext ctx
    ) {
        // True as soon as one filter of an applicable authorization handles this resource type and
        // asks for IO; false when no authorization applies.
        return configuredAuthorization
            .stream()
            .filter(authorization -> isApplicable(authorization, ctx))
            .flatMap(auth -> auth.getResources().stream())
            .map(resource -> resource.getActionFilter(ctx))
            .anyMatch(actionFilter -> actionFilter.isApplicable(resourceType) && actionFilter.useSchedulerIO(resources));
    }

    public static boolean isAuthorized(List<Authorization> configuredAuthorization, Action action, KafkaExecutionContext ctx) {
        return configuredAuthorization
            .stream()
            .anyMatch(authorization -> isApplicable(authorization, ctx) && isAuthorized(authorization, action, ctx));
    }

    /**
     * Same any-match shape as isAuthorized, but each filter is asked
     * matchesResourceTypeAndOperation instead of matches.
     */
    public static boolean isAuthorizedByResourceTypeAndOperation(
        List<Authorization> configuredAuthorization,
        Action action,
        KafkaExecutionContext ctx
    ) {
        return configuredAuthorization
            .stream()
            .anyMatch(
                authorization -> isApplicable(authorization, ctx) && isAuthorizedByResourceTypeAndOperation(authorization, action, ctx)
            );
    }

    private static boolean isApplicable(Authorization authorization, KafkaExecutionContext ctx) {
        // A null or empty condition makes the authorization apply unconditionally, and the cache
        // is not touched.
        if (authorization.getCondition() == null || authorization.getCondition().isEmpty()) {
            return true;
        }

        // Condition results are cached per connection
        InMemoryCache<String, Boolean> cache = ctx
            .connectionContext()
            .getInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE);
        // The first conditional check on a connection creates the cache under a random name and
        // stores it, so later requests on that connection reuse it.
        if (cache == null) {
            cache =
                new InMemoryCache<>(
                    "internal_acl_authorization_cache_" + UUID.randomUUID(),
                    CacheConfiguration.builder().timeToLiveInMs(AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS).build()
                );
            ctx.connectionContext().setInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE, cache);
        }

        // Keyed by the condition text, so authorizations with identical conditions share one
        // cached result within the connection.
        return cache.computeIfAbsent(
            authorization.getCondition(),
            condition -> {
                try {
                    Boolean shouldApplyACL = ctx.getTemplateEngine().evalNow(condition, Boolean.class);
                    // A null or non-true result counts as not applicable.
                    return Boolean.TRUE.equals(shouldApplyACL);
                } catch (final ExpressionEvaluationException e) {
                    ApiLog.warn(ctx, log, "Invalid expression for {}. Considering action as unauthorized", condition, e);
                    // An invalid expression makes the authorization not apply, which can only
                    // narrow what is allowed.
                    return false;
                }
            }
        );
    }

    private static boolean isAuthorized(Authorization authorization, Action action, KafkaExecutionContext ctx) {
        try {
            // Any exception from building or running a filter turns into false for this
            // authorization only, so other authorizations may still grant the action.
            return authorization.getResources().stream().anyMatch(resource -> resource.getActionFilter(ctx).matches(action));
        } catch (Exception e) {
            ApiLog.warn(ctx, log, "Unable to evaluate authorization for {}. Considering action as unauthorized", action.aclOperation(), e);
            return false;
        }
    }

    private static boolean isAuthorizedByResourceTypeAndOperation(
        Authorization authorization,
        Action action,
        KafkaExecutionContext ctx
    ) {
        try {
            return authorization.getResources().stream().anyMatch(resource -> resource.getActionFilter(ctx).matchesResourceTypeAndOperation(action));
        } catch (Exception e) {
            ApiLog.warn(ctx, log, "Unable to evaluate authorization for {}. Considering action as unauthorized", action.aclOperation(), e);
            return false;
        }
    }
}
