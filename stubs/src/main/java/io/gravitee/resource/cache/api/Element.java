// Stand-in for the gateway's API: a cached value, with its time-to-live in seconds (0: none).
package io.gravitee.resource.cache.api;

public interface Element {
    Object key();

    Object value();

    int timeToLive();
}
