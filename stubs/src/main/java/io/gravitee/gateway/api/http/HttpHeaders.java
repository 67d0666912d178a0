// Stand-in for the gateway's API: HTTP headers, each name with its values in order.
package io.gravitee.gateway.api.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaders {
    /**
     * Names match case-sensitively here, unlike the gateway's case-insensitive headers.
     */
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public static HttpHeaders create() {
        return new HttpHeaders();
    }

    /**
     * A copy, so later changes to the source don't show in it.
     */
    public static HttpHeaders create(HttpHeaders source) {
        HttpHeaders copy = new HttpHeaders();
        source.values.forEach((name, list) -> list.forEach(value -> copy.add(name, value)));
        return copy;
    }

    public HttpHeaders add(String name, String value) {
        values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        return this;
    }

    public Map<String, List<String>> toListValuesMap() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        values.forEach((name, list) -> copy.put(name, List.copyOf(list)));
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
