package com.mineza.policy.data.cache;

/**
 * Attribute keys used in the policy execution context.
 */
public enum DataCacheAttributes {
    /**
     * Attribute holding the value to store in the cache.
     */
    VALUE("gravitee.policy.data-cache.value"),
    /**
     * Set to {@code true} if there is no value associated to a key, otherwise set to {@code false}.
     */
    MISS("gravitee.policy.data-cache.cache-miss"),
    /**
     * Attribute holding the operation to execute on the cache (SET, GET, EVICT).
     */
    OPERATION("gravitee.policy.data-cache.operation"),
    /**
     * Attribute holding the time-to-live of the data.
     */
    TTL("gravitee.policy.data-cache.cache-ttl");

    private final String key;

    /**
     * The key is the context attribute name. VALUE's key is also the configuration's default
     * value, and MISS's key is the default cache-miss attribute name.
     */
    DataCacheAttributes(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
