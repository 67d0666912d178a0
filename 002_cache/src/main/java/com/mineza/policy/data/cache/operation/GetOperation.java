/*
 * Looks up one key in the cache and publishes the result into the execution context, without
 * writing anything to the cache.
 */
package com.mineza.policy.data.cache.operation;

import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.resource.cache.api.Cache;
import io.gravitee.resource.cache.api.Element;
import io.reactivex.rxjava3.core.Completable;

/**
 * Get operation implementation.
 */
public class GetOperation implements CacheOperation {

    private final HttpExecutionContext context;
    private final DataCachePolicyConfiguration configuration;
    private final Cache cache;

    public GetOperation(final HttpExecutionContext context,
                        final DataCachePolicyConfiguration configuration,
                        final Cache cache) {
        this.context = context;
        this.configuration = configuration;
        this.cache = cache;
    }

    @Override
    public Completable execute(final String key, final String value) {
        return Completable.fromRunnable(() -> {
            // The value argument is unused here; only the key selects the element, and the lookup
            // runs only when the Completable is subscribed.
            final Element element = cache.get(key);
            if(element == null) {
                // A hit writes two attributes: key "user-42" holding "alice" sets attribute
                // "user-42" to "alice" and the miss flag to false. A miss sets only the flag, to
                // true.
                context.setAttribute(configuration.getCacheMissAttributeKey(), true);
            } else {
                context.setAttribute(key, element.value());
                context.setAttribute(configuration.getCacheMissAttributeKey(), false);
            }
        });
    }
}
