/*
 * Runs one cache operation per request or response phase. The cache key and value templates are
 * evaluated against the execution context, and the named cache resource is looked up.
 * OperationFactory then picks a SET, GET or EVICT operation, which runs on the IO scheduler. A
 * missing resource or cache interrupts the exchange with a 500 failure, and the failure key tells
 * the two cases apart.
 */
package com.mineza.policy.data.cache;

import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;
import com.mineza.policy.data.cache.exception.CacheNotFoundException;
import com.mineza.policy.data.cache.exception.CacheResourceNotFoundException;
import com.mineza.policy.data.cache.operation.CacheOperation;
import com.mineza.policy.data.cache.operation.OperationFactory;

import io.gravitee.common.http.HttpStatusCode;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.cache.api.CacheResource;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Cache Policy allows you to share data between different transactions.
 */
public class DataCachePolicy implements Policy {

    private static final Logger log = LoggerFactory.getLogger(DataCachePolicy.class);
    /**
     * These failure keys are passed to interruptWith so that a missing resource and a missing
     * cache produce distinguishable failures.
     */
    public static final String NO_CACHE_RESOURCE_KEY = "NO_CACHE_RESOURCE";
    public static final String NO_CACHE_KEY = "NO_CACHE";
    private final DataCachePolicyConfiguration configuration;
    /**
     * Reassigned by setupCacheResource on every intercept call rather than once at construction,
     * and read immediately afterwards by the factory.
     */
    private CacheResource<?> cacheResource;

    public DataCachePolicy(final DataCachePolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "data-cache";
    }

    @Override
    public Completable onRequest(final HttpExecutionContext ctx) {
        return intercept(ctx);
    }

    @Override
    public Completable onResponse(final HttpExecutionContext ctx) {
        return intercept(ctx);
    }

    /**
     * Both phases run through here. If either template evaluation yields an empty Maybe, zip
     * completes empty and flatMapCompletable completes without touching the cache; otherwise key
     * and value travel as a two-element array, key first.
     */
    private Completable intercept(final HttpExecutionContext ctx) {
        return Maybe.zip(
                ctx.getTemplateEngine().eval(configuration.getCacheKey(), String.class),
                ctx.getTemplateEngine().eval(configuration.getValue(), String.class),
                (key, value) -> new String[] { key, value }
                )
                .flatMapCompletable(result -> {
                    // This lookup must happen before the factory call, because createOperation
                    // throws CacheResourceNotFoundException when this field is null.
                    setupCacheResource(ctx);
                    String key = result[0];
                    String value = result[1];

                    try {
                        // An unknown operation name in the context attribute makes Enum.valueOf
                        // throw, which is not caught here and so surfaces as an error of the
                        // returned Completable.
                        final CacheOperation op = OperationFactory.createOperation(ctx, configuration, cacheResource);
                        // subscribeOn moves the runnable, and with it the blocking cache calls,
                        // onto an IO thread.
                        return op
                                .execute(key, value)
                                .subscribeOn(Schedulers.io());
                    } catch (CacheNotFoundException e) {
                        return ctx.interruptWith(new ExecutionFailure()
                                .statusCode(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                                .message("Cache not found")
                                .key(NO_CACHE_KEY));
                    } catch (CacheResourceNotFoundException e) {
                        return ctx.interruptWith(new ExecutionFailure()
                                .statusCode(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                                .message("Cache resource not found")
                                .key(NO_CACHE_RESOURCE_KEY)
                        );
                    }
                });
    }

    private void setupCacheResource(final HttpExecutionContext ctx) {
        cacheResource = ctx
                .getComponent(ResourceManager.class)
                .getResource(configuration.getResource(), CacheResource.class);
    }
}
