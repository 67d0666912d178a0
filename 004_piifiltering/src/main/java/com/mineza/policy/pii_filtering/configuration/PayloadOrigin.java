/*
 * Names the two sides of an exchange whose payload may be filtered, and prints each as its
 * lowercase label.
 */
package com.mineza.policy.pii_filtering.configuration;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum PayloadOrigin {
    REQUEST("request"),
    RESPONSE("response");

    private final String value;

    @Override
    public String toString() {
        return value;
    }
}
