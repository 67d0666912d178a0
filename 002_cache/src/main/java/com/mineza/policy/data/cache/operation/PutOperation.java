/*
 * Stores the evaluated value under the key. The time-to-live comes from a context attribute when
 * one is present, and otherwise from the configuration, whose field starts at 3600.
 */
package com.mineza.policy.data.cache.operation;

import com.mineza.policy.data.cache.CacheElement;
import com.mineza.policy.data.cache.DataCacheAttributes;
import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.resource.cache.api.Cache;
import io.reactivex.rxjava3.core.Completable;

/**
 * Put operation implementation.
 */
public class PutOperation implements CacheOperation {

    private final HttpExecutionContext context;
    private final DataCachePolicyConfiguration configuration;
    private final Cache cache;

    public PutOperation(final HttpExecutionContext context,
                        final DataCachePolicyConfiguration configuration,
                        final Cache cache) {
        this.context = context;
        this.configuration = configuration;
        this.cache = cache;
    }

    @Override
    public Completable execute(final String key, final String value) {
        return Completable.fromRunnable(() -> {
            final Integer ttlAttribute = getTtlAttribute(context);
            // An attribute value of 60 wins over the configured value and gives an element with
            // time-to-live 60; a null attribute falls back to the configuration.
            final int timeToLive = ttlAttribute != null ? ttlAttribute : configuration.getTimeToLive();
            cache.put(new CacheElement(key, value, timeToLive));
        });
    }

    private Integer getTtlAttribute(final HttpExecutionContext context) {
        final Object ttlAttribute = context.getAttribute(DataCacheAttributes.TTL.getKey());
        if (ttlAttribute == null) {
            // no attribute value means that we should fallback to default ttl value
            return null;
        }
        // Integers pass through unchanged, and any other type is converted via toString, so "120"
        // becomes 120. A non-numeric string throws NumberFormatException, which inside
        // fromRunnable fails the Completable.
        if (ttlAttribute instanceof Integer ttl) {
            return ttl;
        }
        return Integer.parseInt(ttlAttribute.toString());
    }

}
