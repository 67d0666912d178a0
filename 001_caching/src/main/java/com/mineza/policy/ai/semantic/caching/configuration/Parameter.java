/*
 * Describes one metadata entry: its key, value expression, and whether to hash it.
 */
package com.mineza.policy.ai.semantic.caching.configuration;

public record Parameter(String key, String value, boolean encode) {}
