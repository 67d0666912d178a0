package com.mineza.policy.data.cache;

import io.gravitee.resource.cache.api.Element;

/**
 * Data structure used to store in the cache.
 */
public class CacheElement implements Element {

    private final String cacheKey;
    private final String cacheValue;
    private final int timeToLiveValue;

    /**
     * Stores the arguments as given. The value may be null: EvictOperation passes null with a zero
     * time-to-live. Nothing here checks the range of timeToLive.
     */
    public CacheElement(String key, String value, int timeToLive) {
        cacheKey = key;
        cacheValue = value;
        timeToLiveValue = timeToLive;
    }

    /**
     * The element time-to-live.
     */
    @Override
    public int timeToLive() {
        return timeToLiveValue;
    }

    /**
     * The element value.
     */
    @Override
    public Object value() {
        return cacheValue;
    }

    /**
     * The element key.
     */
    @Override
    public Object key() {
        return cacheKey;
    }
}
