/*
 * Filter for ACLs where no name matching is expected. Patterns are validated and counted but not
 * stored, and the IO scheduler is never used. Any action that passes the operation gate makes
 * matches throw, either in the base class or in matchesInternal.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

public class NoPatternResourceTypeActionFilter extends AbstractActionFilter {

    public NoPatternResourceTypeActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        super(ctx, operations, resourcePattern, resourcePatternType);
    }

    @Override
    void preInit() {
        //Nothing to init in this implementation
    }

    @Override
    protected boolean useSchedulerIOInternal(boolean hasHighCardinality) {
        return false;
    }

    @Override
    protected boolean matchesInternal(Action action) {
        // Reached only with a non-null pattern type, since matches throws earlier for null. Either
        // way, an applicable operation ends in this exception.
        throw new IllegalArgumentException("resourcePatternType can't be null with a non-null action.resourceName()");
    }

    @Override
    protected void addAclResourcePatternInternal(String resourcePattern) {
        //Nothing to add to any collection in this implementation
    }

}
