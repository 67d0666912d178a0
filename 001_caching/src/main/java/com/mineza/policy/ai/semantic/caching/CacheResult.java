/*
 * Models the outcome of a vector-store lookup as either a hit or a miss, each reporting its own
 * additional metrics, a hit three and a miss one; hit() downgrades a result whose stored entity
 * has no id to a miss.
 */
package com.mineza.policy.ai.semantic.caching;

import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.gravitee.resource.ai.vector.store.api.VectorEntity;
import io.gravitee.resource.ai.vector.store.api.VectorResult;

import java.util.Collection;
import java.util.List;

public sealed interface CacheResult permits CacheResult.Hit, CacheResult.Miss {
    Collection<AdditionalMetric> metrics();

    static CacheResult miss(VectorEntity entity) {
        return new Miss(entity);
    }

    static CacheResult hit(VectorResult result) {
        // A result without an id becomes a miss carrying the entity returned by the store rather
        // than the query entity.
        if (result.entity().id() == null) {
            return CacheResult.miss(result.entity());
        }
        // Tokens saved come from the stored "tokens" metadata when it is numeric, truncated to a
        // long (120.7 becomes 120); any other value counts as 0.
        return new Hit(result.entity(), result.score(), result.entity().metadata().get("tokens") instanceof Number l ? l.longValue() : 0);
    }

    record Hit(VectorEntity entity, double score, long tokens) implements CacheResult {
        @Override
        public Collection<AdditionalMetric> metrics() {
            return List.of(
                MetricsUtils.longMetric("cache-hit", 1),
                MetricsUtils.doubleMetric("cache-hit-score", score),
                MetricsUtils.longMetric("cache-hit-tokens-saved", tokens)
            );
        }
    }

    record Miss(VectorEntity entity) implements CacheResult {
        @Override
        public Collection<AdditionalMetric> metrics() {
            return List.of(MetricsUtils.longMetric("cache-miss", 1));
        }
    }
}
