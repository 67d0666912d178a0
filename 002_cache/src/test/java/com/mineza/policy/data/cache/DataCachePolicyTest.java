/*
 * Drives the data cache policy through onRequest and onResponse against one in-memory cache
 * resource registered as "cache". Each request builds a new policy and a new context, seeds the
 * context attributes, and blocks until the policy finishes, so later requests in a test read what
 * earlier ones wrote. Key and value come from expressions over context attributes. Operation, TTL
 * and the miss flag travel under the attribute keys from DataCacheAttributes.
 */
package com.mineza.policy.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;
import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration.Operation;
import com.mineza.stubs.http.HttpContext;
import com.mineza.stubs.resource.InMemoryCacheResource;

import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.cache.api.CacheResource;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataCachePolicyTest {
    private static final String OPERATION = DataCacheAttributes.OPERATION.getKey();
    private static final String MISS = DataCacheAttributes.MISS.getKey();
    private static final String TTL = DataCacheAttributes.TTL.getKey();

    private final InMemoryCacheResource cache = new InMemoryCacheResource();
    /**
     * Not final because the missing-resource test swaps in other managers; request reads this
     * field each time it builds a context.
     */
    private ResourceManager resources = new ResourceManager().register("cache", cache);

    @BeforeAll
    static void runIoWorkInline() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @AfterAll
    static void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private static DataCachePolicyConfiguration config(Operation defaultOperation) {
        DataCachePolicyConfiguration config = new DataCachePolicyConfiguration();
        config.setResource("cache");
        // Key and value are evaluated from context attributes; the Elvis operator yields an empty
        // string when no "value" attribute is set.
        config.setCacheKey("{#context.attributes['key']}");
        config.setValue("{#context.attributes['value'] ?: ''}");
        config.setDefaultOperation(defaultOperation);
        // Used when the context carries no TTL attribute.
        config.setTimeToLive(600);
        return config;
    }

    private HttpContext request(DataCachePolicyConfiguration config, Map<String, Object> attributes) {
        HttpContext ctx = new HttpContext(resources);
        ctx.attributes().putAll(attributes);
        new DataCachePolicy(config).onRequest(ctx).blockingAwait();
        return ctx;
    }

    @Test
    void setStoresTheValueWithTheConfiguredTimeToLive() {
        request(config(Operation.SET), Map.of("key", "user-42", "value", "Jane"));

        assertEquals("Jane", cache.get("user-42").value());
        assertEquals(600, cache.get("user-42").timeToLive());
    }

    @Test
    void getPutsTheStoredValueUnderTheKeyAndSetsTheMissFlag() {
        request(config(Operation.SET), Map.of("key", "user-42", "value", "Jane"));

        HttpContext hit = request(config(Operation.GET), Map.of("key", "user-42"));
        HttpContext miss = request(config(Operation.GET), Map.of("key", "user-7"));

        // A hit exposes the value under an attribute named by the evaluated key itself, here
        // "user-42", and sets the miss flag to false; a miss sets it true and adds no value
        // attribute.
        assertEquals("Jane", hit.getAttribute("user-42"));
        assertEquals(false, hit.getAttribute(MISS));
        assertEquals(true, miss.getAttribute(MISS));
        assertNull(miss.getAttribute("user-7"));
    }

    @Test
    void evictRemovesTheEntryAndExposesTheRemovedValue() {
        request(config(Operation.SET), Map.of("key", "user-42", "value", "Jane"));

        HttpContext evicted = request(config(Operation.EVICT), Map.of("key", "user-42"));

        // Evict exposes the removed value the way GET does, and a later GET for the same key
        // reports a miss.
        assertEquals("Jane", evicted.getAttribute("user-42"));
        assertEquals(false, evicted.getAttribute(MISS));
        assertNull(cache.get("user-42"));
        assertEquals(true, request(config(Operation.GET), Map.of("key", "user-42")).getAttribute(MISS));
    }

    @Test
    void theOperationAttributeOverridesTheDefaultOnTheResponseToo() {
        HttpContext ctx = new HttpContext(resources);
        ctx.attributes().putAll(Map.of("key", "user-42", "value", "Jane", OPERATION, "SET"));

        // The default operation is GET, but the SET attribute wins in the response phase too, so
        // Jane is stored; SET writes no miss flag, which stays null.
        new DataCachePolicy(config(Operation.GET)).onResponse(ctx).blockingAwait();

        assertEquals("Jane", cache.get("user-42").value());
        assertNull(ctx.getAttribute(MISS));
    }

    @Test
    void aMissingResourceOrCacheInterruptsWith500() {
        // A registered resource whose lambda returns null gives the NO_CACHE_KEY failure, and an
        // empty manager gives NO_CACHE_RESOURCE_KEY; both interrupt with status 500.
        resources = new ResourceManager().register("cache", (CacheResource<Void>) ctx -> null);
        HttpContext.Interrupted noCache = assertThrows(HttpContext.Interrupted.class, () -> request(config(Operation.GET), Map.of("key", "k")));
        resources = new ResourceManager();
        HttpContext.Interrupted noResource = assertThrows(HttpContext.Interrupted.class, () -> request(config(Operation.GET), Map.of("key", "k")));

        assertEquals(500, noCache.failure().statusCode());
        assertEquals(DataCachePolicy.NO_CACHE_KEY, noCache.failure().key());
        assertEquals(500, noResource.failure().statusCode());
        assertEquals(DataCachePolicy.NO_CACHE_RESOURCE_KEY, noResource.failure().key());
    }

    @Test
    void theTtlAttributeIsReadAsIntegerOrText() {
        // The TTL attribute overrides the configured 600 and may be an Integer or numeric text;
        // text such as "soon" surfaces as NumberFormatException rather than as an interruption.
        request(config(Operation.SET), Map.of("key", "a", "value", "1", TTL, 42));
        request(config(Operation.SET), Map.of("key", "b", "value", "2", TTL, "60"));

        assertEquals(42, cache.get("a").timeToLive());
        assertEquals(60, cache.get("b").timeToLive());
        assertThrows(NumberFormatException.class, () -> request(config(Operation.SET), Map.of("key", "c", "value", "3", TTL, "soon")));
    }

    @Test
    void anOperationAttributeThatIsNoOperationNameFails() {
        // Operation names must match the constant exactly, so lowercase "set" is rejected.
        assertThrows(IllegalArgumentException.class, () -> request(config(Operation.GET), Map.of("key", "k", OPERATION, "set")));
    }

    @Test
    void getAndEvictWriteTheConfiguredMissKey() {
        DataCachePolicyConfiguration get = config(Operation.GET);
        // A custom miss key replaces the default one, which then stays unset for both GET and
        // EVICT.
        get.setCacheMissAttributeKey("my-miss");
        DataCachePolicyConfiguration evict = config(Operation.EVICT);
        evict.setCacheMissAttributeKey("my-miss");

        // Key "k" was never stored, so both operations report a miss.
        HttpContext afterGet = request(get, Map.of("key", "k"));
        HttpContext afterEvict = request(evict, Map.of("key", "k"));

        assertEquals(true, afterGet.getAttribute("my-miss"));
        assertNull(afterGet.getAttribute(MISS));
        assertEquals(true, afterEvict.getAttribute("my-miss"));
        assertNull(afterEvict.getAttribute(MISS));
    }
}
