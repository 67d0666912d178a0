/*
 * Maps one raw classifier result to a tag labelled with a PiiCategory. It uses a label table built
 * once from the shared catalog with the configured custom mapping applied over it, restricted to
 * enabled categories.
 */
package com.mineza.policy.pii_filtering.catalog;

import com.mineza.policy.pii_filtering.configuration.PiiFilteringPolicyConfiguration;

import io.gravitee.resource.ai_model.api.result.ClassifierResults;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PiiResolver {

    private final Map<String, PiiCategory> activeMapping;

    /**
     * The catalog with the configured customMapping over it (a label there maps to its category
     * there), keeping only labels whose category is enabled; a null category set enables nothing.
     */
    public PiiResolver(final PiiFilteringPolicyConfiguration config) {
        Set<PiiCategory> enabledCategories = config.categories() != null ? config.categories() : Set.of();
        Map<String, PiiCategory> mapping = new HashMap<>(PiiCatalogLoader.getDefaultCatalog());
        // A custom entry replaces a catalog entry for the same label.
        mapping.putAll(config.customMapping());

        this.activeMapping = mapping
            .entrySet()
            .stream()
            .filter(entry -> enabledCategories.contains(entry.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Lookup uses the label with its prefix removed and is exact and case-sensitive. For example,
     * "B-EMAIL" is found under "EMAIL", while a null result or an unknown or disabled label gives
     * empty.
     */
    public Optional<IOBTag<PiiCategory>> resolveRaw(ClassifierResults.ClassifierResult result) {
        if (result == null) return Optional.empty();

        var iobTag = IOBTag.parse(result);

        // The prefix, score, token text and offsets are carried over unchanged; only the label
        // becomes the category.
        return Optional.ofNullable(activeMapping.get(iobTag.label()))
            .map(
                e ->
                    (iobTag instanceof IOBTag.Tagged<String> tagged)
                        ? new IOBTag.Tagged<>(
                            e,
                            tagged.tag(),
                            iobTag.score(),
                            iobTag.token(),
                            iobTag.start(),
                            iobTag.end()
                        )
                        : new IOBTag.Tagless<>(e, iobTag.score(), iobTag.token(), iobTag.start(), iobTag.end())
            );
    }
}
