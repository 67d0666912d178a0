/*
 * Builds additional metrics whose names carry a type prefix and the semantic-caching namespace, so
 * longMetric("cache-hit", 1) is reported under "long_semantic-caching_cache-hit".
 */
package com.mineza.policy.ai.semantic.caching;

import io.gravitee.reporter.api.v4.metric.AdditionalMetric;

public final class MetricsUtils {
    static final String LONG_PREFIX = "long_semantic-caching_";
    static final String DOUBLE_PREFIX = "double_semantic-caching_";

    private MetricsUtils() {}

    public static AdditionalMetric.LongMetric longMetric(String name, long value) {
        return new AdditionalMetric.LongMetric(LONG_PREFIX + name, value);
    }

    public static AdditionalMetric.DoubleMetric doubleMetric(String name, double value) {
        return new AdditionalMetric.DoubleMetric(DOUBLE_PREFIX + name, value);
    }
}
