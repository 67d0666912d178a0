// Stand-in for the gateway's API: a resource that gives a cache.
package io.gravitee.resource.cache.api;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;

public interface CacheResource<C> {
    Cache getCache(HttpExecutionContext ctx);
}
