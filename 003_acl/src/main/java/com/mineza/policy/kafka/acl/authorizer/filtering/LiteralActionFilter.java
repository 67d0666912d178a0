/*
 * Matches resource names only by exact equality. Entries with '*' or '?' are logged at debug level
 * and dropped, and the rest fill a set that becomes immutable after construction. A bare '*' entry
 * still makes every name match through the base class flag.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.utils.ApiLog;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LiteralActionFilter extends AbstractActionFilter {

    private Set<String> literals;

    @Override
    void preInit() {
        this.literals = new HashSet<>();
    }

    public LiteralActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        super(ctx, operations, resourcePattern, resourcePatternType);
        // Replaces the mutable set filled during the base constructor with an unmodifiable copy,
        // so any later add throws.
        this.literals = Set.copyOf(literals);
    }

    @Override
    protected boolean useSchedulerIOInternal(boolean hasHighCardinality) {
        // Set lookup is constant-time, so pattern count never calls for the IO scheduler.
        return false;
    }

    @Override
    protected boolean matchesInternal(Action action) {
        return hasWildcardResource || literals.contains(action.resourceName());
    }

    @Override
    protected void addAclResourcePatternInternal(String resourcePattern) {
        if (!resourcePattern.contains("*") && !resourcePattern.contains("?")) {
            literals.add(resourcePattern);
            return;
        }
        ApiLog.debug(ctx, log, "Ignoring resource pattern '{}' in LiteralActionFilter as it contains wildcards or question marks.", resourcePattern);
    }
}
