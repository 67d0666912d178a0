/*
 * Immutable policy settings whose compact constructor normalizes the raw input, so that later code
 * always sees a positive threshold of at least 0.01 and non-null category and mapping collections.
 */
package com.mineza.policy.pii_filtering.configuration;

import com.mineza.policy.pii_filtering.catalog.PiiCategory;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

@Builder
@Slf4j
public record PiiFilteringPolicyConfiguration(
        String resourceName,
        Set<PiiCategory> categories,
        Map<String, PiiCategory> customMapping,
        double threshold, boolean skipResponsePayloadFiltering) implements PolicyConfiguration {

    public PiiFilteringPolicyConfiguration {
        // A non-positive value, such as the 0.0 an unset builder field leaves, falls back to 0.5;
        // a positive value under 0.01, such as 0.005, is raised to 0.01; 0.3 is kept.
        if (threshold <= 0.0) {
            log.debug("Threshold not configured or invalid, using default value: 0.5");
            threshold = 0.5;
        } else if (threshold < 0.01) {
            log.info("Threshold {} is too low for reliable detection. Adjusted to 0.01", threshold);
            threshold = 0.01;
        }

        // Empty immutable defaults let callers iterate without null checks.
        if (categories == null) {
            categories = Set.of();
        }

        if (customMapping == null) {
            customMapping = Map.of();
        }
    }
}
