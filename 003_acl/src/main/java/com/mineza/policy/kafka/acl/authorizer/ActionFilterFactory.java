/*
 * Chooses which resource filter to build for a configured resource entry, based on its pattern
 * type. The context, operations, pattern and pattern type are passed unchanged to the chosen
 * AbstractActionFilter subclass. That filter then decides whether an Action matches the entry. A
 * null pattern type gets its own filter class instead of falling back to one of the enum cases.
 */
package com.mineza.policy.kafka.acl.authorizer;

import com.mineza.policy.kafka.acl.authorizer.filtering.AbstractActionFilter;
import com.mineza.policy.kafka.acl.authorizer.filtering.AnyActionFilter;
import com.mineza.policy.kafka.acl.authorizer.filtering.ExpressionActionFilter;
import com.mineza.policy.kafka.acl.authorizer.filtering.LiteralActionFilter;
import com.mineza.policy.kafka.acl.authorizer.filtering.MatchActionFilter;
import com.mineza.policy.kafka.acl.authorizer.filtering.NoPatternResourceTypeActionFilter;
import com.mineza.policy.kafka.acl.authorizer.filtering.PrefixedActionFilter;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.List;

public class ActionFilterFactory {

    public static AbstractActionFilter create(
        KafkaExecutionContext ctx,
        List<Operation> operations,
        String resourcePattern,
        ResourcePatternType resourcePatternType
    ) {
        // Null must be handled before the switch, because switching on a null enum value throws
        // NullPointerException.
        if (resourcePatternType == null) {
            return new NoPatternResourceTypeActionFilter(ctx, operations, resourcePattern, resourcePatternType);
        } else {
            // The switch expression has no default branch, so it must cover every
            // ResourcePatternType constant; adding a constant breaks compilation until a case is
            // added here.
            return switch (resourcePatternType) {
                case ANY -> new AnyActionFilter(ctx, operations, resourcePattern, resourcePatternType);
                case LITERAL -> new LiteralActionFilter(ctx, operations, resourcePattern, resourcePatternType);
                case PREFIXED -> new PrefixedActionFilter(ctx, operations, resourcePattern, resourcePatternType);
                case MATCH -> new MatchActionFilter(ctx, operations, resourcePattern, resourcePatternType);
                case EXPRESSION -> new ExpressionActionFilter(ctx, operations, resourcePattern, resourcePatternType);
            };
        }
    }
}
