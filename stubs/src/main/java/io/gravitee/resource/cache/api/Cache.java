// Stand-in for the gateway's API: a cache of elements by key.
package io.gravitee.resource.cache.api;

public interface Cache {
    Element get(Object key);

    void put(Element element);

    void evict(Object key);
}
