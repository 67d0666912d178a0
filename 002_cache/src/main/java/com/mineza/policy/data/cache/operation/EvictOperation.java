/*
 * Reads the element for a key into the execution context as a GET does, including the miss flag,
 * and then removes the key from the cache.
 */
package com.mineza.policy.data.cache.operation;

import com.mineza.policy.data.cache.CacheElement;
import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.resource.cache.api.Cache;
import io.gravitee.resource.cache.api.Element;
import io.reactivex.rxjava3.core.Completable;

/**
 * Evict operation implementation.
 */
public class EvictOperation implements CacheOperation {

    private final HttpExecutionContext context;
    private final DataCachePolicyConfiguration configuration;
    private final Cache cache;


    public EvictOperation(final HttpExecutionContext context,
                          final DataCachePolicyConfiguration configuration,
                          final Cache cache) {
        this.context = context;
        this.configuration = configuration;
        this.cache = cache;
    }

    @Override
    public Completable execute(final String key, final String value) {
        return Completable.fromRunnable(() -> {
            // On a hit the value is exposed under an attribute named by the key itself, so key
            // "token" gives attribute "token"; the value argument is ignored.
            final Element element = cache.get(key);
            if (element == null) {
                context.setAttribute(configuration.getCacheMissAttributeKey(), true);
            } else {
                context.setAttribute(key, element.value());
                context.setAttribute(configuration.getCacheMissAttributeKey(), false);
            }

            // overwrite the element with an empty one before evicting it
            cache.put(new CacheElement(key, null, 0));
            // Eviction runs on both the hit path and the miss path, so an absent key still gets
            // the empty placeholder put and then evicted.
            cache.evict(key);
        });
    }
}
