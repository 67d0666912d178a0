package com.mineza.policy.data.cache.operation;

import com.mineza.policy.data.cache.DataCacheAttributes;
import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;
import com.mineza.policy.data.cache.exception.CacheNotFoundException;
import com.mineza.policy.data.cache.exception.CacheResourceNotFoundException;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.resource.cache.api.Cache;
import io.gravitee.resource.cache.api.CacheResource;

/**
 * Cache operation factory
 */
public final class OperationFactory {

    private OperationFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Creates an instance of a cache operation.
     * @param context HTTP execution context
     * @param configuration Data Cache Policy configuration
     * @param cacheResource Cache Resource
     * @return a cache operation according to the configuration
     *
     * @throws CacheNotFoundException when the cache could not be found
     * @throws CacheResourceNotFoundException when the cache resource could not be found.
     */
    public static CacheOperation createOperation(final HttpExecutionContext context,
                                                 final DataCachePolicyConfiguration configuration,
                                                 final CacheResource<?> cacheResource)
            throws CacheNotFoundException, CacheResourceNotFoundException {

        // This is checked before getCache so that a missing resource and a missing cache raise
        // different exceptions.
        if (cacheResource == null) {
            throw new CacheResourceNotFoundException();
        }

        final Cache cache = cacheResource.getCache(context);
        if (cache == null) {
            throw new CacheNotFoundException();
        }

        // A per-execution OPERATION attribute overrides the configured default. The attribute must
        // be a String, or the cast fails. valueOf throws IllegalArgumentException for any text
        // that is not an exact constant name, such as "set".
        final String operationAttribute = (String) context.getAttribute(DataCacheAttributes.OPERATION.getKey());
        final DataCachePolicyConfiguration.Operation operation = operationAttribute != null ? DataCachePolicyConfiguration.Operation.valueOf(operationAttribute) : configuration.getDefaultOperation();

        // A null operation, from no attribute and no default, makes this switch throw
        // NullPointerException.
        return switch (operation) {
            case SET -> new PutOperation(context, configuration, cache);
            case GET -> new GetOperation(context, configuration, cache);
            case EVICT -> new EvictOperation(context, configuration, cache);
        };
    }

}
