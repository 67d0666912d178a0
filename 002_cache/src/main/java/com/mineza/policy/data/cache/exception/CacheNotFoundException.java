package com.mineza.policy.data.cache.exception;

/**
 * Exception raised when the cache could not be found.
 */
public class CacheNotFoundException extends Exception {
}
