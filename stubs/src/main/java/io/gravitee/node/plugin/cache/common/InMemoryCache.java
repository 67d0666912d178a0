// Stand-in for the gateway's in-memory cache, over guava's cache: entries expire after write
// (timeToLiveInMs) or after their last access (timeToIdleInMs).
package io.gravitee.node.plugin.cache.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import io.gravitee.node.api.cache.CacheConfiguration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class InMemoryCache<K, V> {
    private final String name;
    private final Cache<K, V> cache;

    public InMemoryCache(String name, CacheConfiguration configuration) {
        this.name = name;
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (configuration.timeToLiveInMs() > 0) {
            builder.expireAfterWrite(configuration.timeToLiveInMs(), TimeUnit.MILLISECONDS);
        }
        if (configuration.timeToIdleInMs() > 0) {
            builder.expireAfterAccess(configuration.timeToIdleInMs(), TimeUnit.MILLISECONDS);
        }
        this.cache = builder.build();
    }

    /**
     * Computes the value once per live key.
     */
    public V computeIfAbsent(K key, Function<K, V> mappingFunction) {
        try {
            return cache.get(key, () -> mappingFunction.apply(key));
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(name, e.getCause());
        }
    }
}
