/*
 * Filter for the ANY pattern type: once one of the ACL's operations applies to the action, every
 * resource name is accepted. Patterns are validated and counted by the base class but not stored.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

public class AnyActionFilter extends AbstractActionFilter {

    public AnyActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        super(ctx, operations, resourcePattern, resourcePatternType);
    }

    @Override
    void preInit() {
        //Nothing to init in this implementation
    }

    @Override
    protected boolean useSchedulerIOInternal(boolean hasHighCardinality) {
        // Matching is constant-time, so cardinality never sends evaluation to the IO scheduler.
        return false;
    }

    @Override
    protected boolean matchesInternal(Action action) {
        return true;
    }

    @Override
    protected void addAclResourcePatternInternal(String resourcePattern) {
        //Add not necessary in this implementation
    }
}
