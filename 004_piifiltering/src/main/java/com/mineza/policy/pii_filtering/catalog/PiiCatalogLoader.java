/*
 * Builds the default map from classifier label to PiiCategory once, at class initialization, from
 * a classpath JSON resource. The JSON is read as an object of objects: each top-level field's name
 * is ignored, and its label-to-category pairs are flattened into one map. When a label appears in
 * several groups, the one read last wins. The map is unmodifiable and is shared by every resolver.
 */
package com.mineza.policy.pii_filtering.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PiiCatalogLoader {

    private static final Map<String, PiiCategory> DEFAULT_CATALOG;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        Map<String, PiiCategory> tempMap = new HashMap<>();

        // A missing resource or a read error is only logged, leaving an empty or partial catalog
        // rather than failing class loading.
        try (InputStream is = PiiCatalogLoader.class.getResourceAsStream("/pii-catalog.json")) {
            if (is == null) {
                log.error("Critical: pii-catalog.json not found in resources.");
            } else {
                JsonNode root = MAPPER.readTree(is);

                root.fields().forEachRemaining(model -> model.getValue().fields().forEachRemaining(entry -> {
                    String categoryStr = entry.getValue().asText();
                    try {
                        // valueOf needs the exact enum constant name, in upper case, such as
                        // EMAIL.
                        PiiCategory category = PiiCategory.valueOf(categoryStr);
                        tempMap.put(entry.getKey(), category);
                    } catch (IllegalArgumentException ex) {
                        log.error("Invalid PII Category '{}' for label '{}' in catalog", categoryStr, entry.getKey());
                    }
                }));
            }
        } catch (Exception e) {
            log.error("Critical: Failed to initialize PII Catalog Loader", e);
        }

        DEFAULT_CATALOG = Collections.unmodifiableMap(tempMap);
    }

    public static Map<String, PiiCategory> getDefaultCatalog() {
        return DEFAULT_CATALOG;
    }
}
