// Stand-in for the gateway's API: hands out the resources named in a configuration.
package io.gravitee.resource.api;

import java.util.HashMap;
import java.util.Map;

public class ResourceManager {
    private final Map<String, Object> resources = new HashMap<>();

    public ResourceManager register(String name, Object resource) {
        resources.put(name, resource);
        return this;
    }

    public Object getResource(String name) {
        return resources.get(name);
    }

    /**
     * Null when there is no resource of that name and type.
     */
    public <T> T getResource(String name, Class<T> type) {
        Object resource = resources.get(name);
        return type.isInstance(resource) ? type.cast(resource) : null;
    }
}
