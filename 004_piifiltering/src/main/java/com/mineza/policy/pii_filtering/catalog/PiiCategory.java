/*
 * Lists the PII categories; each carries the metric name used to count its detections.
 */
package com.mineza.policy.pii_filtering.catalog;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PiiCategory {
    PERSON("long_pii_personName"),
    ORGANIZATION("long_pii_organization"),
    LOCATION("long_pii_location"),
    EMAIL("long_pii_email"),
    PHONE("long_pii_phone"),
    NETWORK_IDENTIFIER("long_pii_networkIdentifier"),
    DEVICE_IDENTIFIER("long_pii_deviceIdentifier"),
    FINANCIAL_ACCOUNT("long_pii_financialAccount"),
    GOVERNMENT_ID("long_pii_governmentId"),
    VEHICLE_ID("long_pii_vehicleId"),
    CREDENTIAL("long_pii_credential"),
    DEMOGRAPHIC("long_pii_demographic"),
    MISCELLANEOUS("long_pii_miscellaneous");

    /**
     * Key the policy uses for this category's per-exchange additional metric; the enum name itself
     * is what the catalog JSON and the warnings use.
     */
    private final String metricName;
}
