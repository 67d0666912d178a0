/*
 * Filter for the MATCH pattern type. Wildcard-free entries go into both an exact-name set and a
 * trie, and a name matches if it is in the set or the trie accepts it in MATCH mode. Entries with
 * '*' or '?' are logged and dropped. The base class flag for a bare '*' accepts every name and
 * keeps evaluation off the IO scheduler.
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
public class MatchActionFilter extends AbstractActionFilter {

    private Set<String> literals;

    private CharTrie prefixTrie;

    public MatchActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        super(ctx, operations, resourcePattern, resourcePatternType);
        // Freezes the set filled by addAclResourcePatternInternal during the base constructor.
        this.literals = Set.copyOf(literals);

    }

    @Override
    void preInit() {
        this.literals = new HashSet<>();
        this.prefixTrie = new CharTrie(ctx);
    }

    @Override
    protected boolean useSchedulerIOInternal(boolean hasHighCardinality) {
        return !hasWildcardResource && hasHighCardinality;
    }

    @Override
    protected boolean matchesInternal(Action action) {
        // The set lookup answers exact names before the trie walk runs.
        return hasWildcardResource || literals.contains(action.resourceName()) || prefixTrie.matches(ResourcePatternType.MATCH, action.resourceName());
    }

    @Override
    protected void addAclResourcePatternInternal(String resourcePattern) {
        if(hasWildcardResource) {
            return;
        }
        if (!resourcePattern.contains("*") && !resourcePattern.contains("?")) {
            literals.add(resourcePattern);
            // Added to both structures: the set gives a direct hit for an exact name, and the trie
            // serves the MATCH-mode test.
            prefixTrie.add(resourcePattern);
            return;
        }
        ApiLog.debug(ctx, log, "Ignoring resource pattern '{}' in MatchActionFilter as it contains wildcards or question marks.", resourcePattern);
    }


}
