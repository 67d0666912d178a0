package com.mineza.policy.data.cache.exception;

/**
 * Exception raised when the cache resource could not be found.
 */
public class CacheResourceNotFoundException extends Exception {
}
