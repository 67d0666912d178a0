/*
 * Holds one configured resource: a pattern type, a pattern string that may be a template
 * expression, and the operations granted. getActionFilter first evaluates the pattern, then builds
 * or reuses an ActionFilter from ActionFilterFactory. Both steps memoize in InMemoryCache
 * instances that are created lazily and stored as internal attributes on the connection context.
 * Every Resource evaluated on that connection therefore shares them.
 */
package com.mineza.policy.kafka.acl.configuration;

import com.mineza.policy.kafka.acl.authorizer.ActionFilterFactory;
import com.mineza.policy.kafka.acl.authorizer.filtering.ActionFilter;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.plugin.cache.common.InMemoryCache;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Resource {

    public static final String ATTR_INTERNAL_ACL_RESOURCE_PATTERN_CACHE = "internal_acl_resource_pattern_cache";
    public static final String ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE = "internal_acl_action_filter_cache";

    /**
     * Evaluated patterns expire a fixed minute after being stored, whereas built filters are
     * dropped only after five minutes without use.
     */
    public static final int RESOURCE_PATTERN_CACHE_TIME_TO_LIVE_IN_MS = 60_000;
    public static final int ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES = 5;

    private ResourcePatternType resourcePatternType;
    private String resourcePattern;
    private List<Operation> operations;

    public ActionFilter getActionFilter(KafkaExecutionContext ctx) {
        String evaluatedResourcePattern = getEvaluatedResourcePattern(ctx);
        // We use a cache to speed up the process.
        InMemoryCache<Integer, ActionFilter> cache = ctx.connectionContext()
            .getInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE);
        // Created on first use per connection; the random suffix keeps cache names distinct across
        // connections.
        if (cache == null) {
            cache =
                new InMemoryCache<>(
                    "internal_acl_action_filter_cache_" + UUID.randomUUID(),
                    CacheConfiguration.builder().timeToIdleInMs(Duration.ofMinutes(ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES).toMillis()).build()
                );
            ctx.connectionContext().setInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE, cache);
        }
        // The class defines no hashCode, so this contributes its identity hash. Equal-looking
        // Resource objects get separate filters, and the same object gets a new filter whenever
        // its pattern evaluates to a different string.
        return cache.computeIfAbsent(
            Objects.hash(this, evaluatedResourcePattern),
            key -> ActionFilterFactory.create(ctx, this.operations, evaluatedResourcePattern, resourcePatternType)
        );
    }

    private String getEvaluatedResourcePattern(KafkaExecutionContext ctx) {
        // A missing pattern skips evaluation and caching entirely and reaches the factory as null.
        if (resourcePattern == null) {
            return null;
        }
        // We use a cache to speed up the process.
        InMemoryCache<String, String> cache = ctx
            .connectionContext()
            .getInternalAttribute(ATTR_INTERNAL_ACL_RESOURCE_PATTERN_CACHE);
        if (cache == null) {
            cache =
                new InMemoryCache<>(
                    "internal_acl_resource_pattern_cache_" + UUID.randomUUID(),
                    CacheConfiguration.builder().timeToLiveInMs(RESOURCE_PATTERN_CACHE_TIME_TO_LIVE_IN_MS).build()
                );
            ctx.connectionContext().setInternalAttribute(ATTR_INTERNAL_ACL_RESOURCE_PATTERN_CACHE, cache);
        }
        // Keyed by the raw pattern text, so Resources sharing the same text share one evaluation
        // within its sixty-second lifetime.
        return cache.computeIfAbsent(
            resourcePattern,
            pattern -> {
                try {
                    return ctx.getTemplateEngine().evalNow(pattern, String.class);
                } catch (ExpressionEvaluationException e) {
                    // A failed evaluation falls back to the literal pattern, which then becomes
                    // the cached value.
                    log.warn("Invalid expression for {}. Using the pattern as is.", pattern, e);
                    return pattern;
                }
            }
        );
    }
}
