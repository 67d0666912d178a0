package com.mineza.policy.data.cache.operation;

import io.reactivex.rxjava3.core.Completable;

/**
 * Interface used to run asynchronous cache operations.
 */
public interface CacheOperation {

    /**
     * Executes an asynchronous operation on the cache.
     * @param key Key associated to Cache Element.
     * @param value Value to associate to Cache Element
     * @return a {@link Completable} that completes when the operation is finished
     */
    Completable execute(String key, String value);

}
