package com.mineza.policy.kafka.acl.configuration;

/**
 * Represents the resource pattern type of a resource.
 * It is used to define the resource pattern type in the {@link Resource} configuration.
 */
public enum ResourcePatternType {
    /**
     * These values say how a resource pattern is to be matched.
     */
    ANY,
    MATCH,
    LITERAL,
    PREFIXED,
    EXPRESSION,
}
