package com.mineza.policy.data.cache.configuration;

import com.mineza.policy.data.cache.DataCacheAttributes;

import io.gravitee.policy.api.PolicyConfiguration;

/**
 * Data Cache Policy configuration class.
 */
public class DataCachePolicyConfiguration implements PolicyConfiguration {

    /**
     * Cache resource name
     */
    private String resource;

    /**
     * Key associated to Cache Element.
     */
    private String cacheKey;

    /**
     * Value to associate to Cache Element (for put action only)
     */
    private String value = DataCacheAttributes.VALUE.getKey();

    /**
     * Operation to process on cache element.
     */
    private Operation defaultOperation;

    /**
     * Time to Live for cache entries.
     */
    private int timeToLive = 3600;

    /**
     * The name of the attribute where cache miss are stored.
     */
    private String cacheMissAttributeKey = DataCacheAttributes.MISS.getKey();


    public String getResource() {
        return resource;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Defaults to the VALUE attribute key string, never null unless set to null.
     */
    public String getValue() {
        return value;
    }

    /**
     * Has no default. It must be set unless every execution carries the OPERATION attribute,
     * because the factory switches on the result directly.
     */
    public Operation getDefaultOperation() {
        return defaultOperation;
    }

    /**
     * Defaults to 3600. Only PutOperation uses it, and only when the TTL attribute is absent.
     */
    public int getTimeToLive() {
        return timeToLive;
    }

    /**
     * GetOperation and EvictOperation write the miss flag under this attribute key.
     */
    public String getCacheMissAttributeKey() {
        return cacheMissAttributeKey;
    }

    public void setResource(final String resource) {
        this.resource = resource;
    }

    public void setCacheKey(final String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setDefaultOperation(final Operation defaultOperation) {
        this.defaultOperation = defaultOperation;
    }

    public void setTimeToLive(final int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public void setCacheMissAttributeKey(final String cacheMissAttributeKey) {
        this.cacheMissAttributeKey = cacheMissAttributeKey;
    }


    /**
     * The OPERATION attribute must match these names exactly, because the factory parses it with
     * valueOf: "GET" works, "get" throws.
     */
    public enum Operation {
        SET,
        GET,
        EVICT
    }
}
