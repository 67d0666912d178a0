// Stand-in for a cache resource the gateway hands in: an in-memory cache honouring each element's
// time-to-live in seconds (0: no expiry).
package com.mineza.stubs.resource;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.resource.cache.api.Cache;
import io.gravitee.resource.cache.api.CacheResource;
import io.gravitee.resource.cache.api.Element;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryCacheResource implements CacheResource<Void>, Cache {
    private final Map<Object, Entry> entries = new ConcurrentHashMap<>();

    @Override
    public Cache getCache(HttpExecutionContext ctx) {
        return this;
    }

    @Override
    public Element get(Object key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt() != 0 && System.currentTimeMillis() >= entry.expiresAt()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.element();
    }

    @Override
    public void put(Element element) {
        long expiresAt = element.timeToLive() > 0 ? System.currentTimeMillis() + element.timeToLive() * 1000L : 0;
        entries.put(element.key(), new Entry(element, expiresAt));
    }

    @Override
    public void evict(Object key) {
        entries.remove(key);
    }

    private record Entry(Element element, long expiresAt) {}
}
