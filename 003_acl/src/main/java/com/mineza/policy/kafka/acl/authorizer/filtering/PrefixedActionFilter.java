/*
 * Filter for the PREFIXED pattern type. Each wildcard-free entry goes into an exact-name set and a
 * trie queried in PREFIXED mode, while entries with '*' or '?' are logged and dropped.
 * matchesInternal does not consult the bare '*' flag, so such an entry adds no match here.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.matching.CharTrie;
import com.mineza.policy.kafka.acl.utils.ApiLog;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrefixedActionFilter extends AbstractActionFilter {

    private Set<String> literals;

    private CharTrie prefixTrie;

    public PrefixedActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        super(ctx, operations, resourcePattern, resourcePatternType);
        this.literals = Set.copyOf(literals);

    }

    @Override
    void preInit() {
        this.literals = new HashSet<>();
        this.prefixTrie = new CharTrie(ctx);
    }

    @Override
    protected boolean useSchedulerIOInternal(boolean hasHighCardinality) {
        // The wildcard flag is not consulted, so only the pattern-times-resource product decides;
        // e.g. 100 entries and 5 resources reach 500 and use the IO scheduler.
        return hasHighCardinality;
    }

    @Override
    protected boolean matchesInternal(Action action) {
        // An exact name is answered by the set without walking the trie.
        return literals.contains(action.resourceName()) ||
                prefixTrie.matches(ResourcePatternType.PREFIXED, action.resourceName());
    }

    @Override
    protected void addAclResourcePatternInternal(String resourcePattern) {
        if (!resourcePattern.contains("*") && !resourcePattern.contains("?")) {
            literals.add(resourcePattern);
            // Stored twice so exact names hit the set before the PREFIXED-mode trie test.
            prefixTrie.add(resourcePattern);
            return;
        }
        ApiLog.debug(ctx, log, "Ignoring resource pattern '{}' in PrefixedActionFilter as it contains wildcards or question marks.", resourcePattern);
    }
}
