// Stand-in for the gateway's API: a text, its vector and its metadata.
package io.gravitee.resource.ai.vector.store.api;

import java.util.Map;

public record VectorEntity(String id, String text, float[] vector, Map<String, Object> metadata, long timestamp) {

    /**
     * An entity not stored yet: no id, timestamped now.
     */
    public VectorEntity(String text, float[] vector, Map<String, Object> metadata) {
        this(null, text, vector, metadata, System.currentTimeMillis());
    }

    public Object get(String key) {
        return metadata.get(key);
    }
}
