/*
 * Matches resource names against wildcard expressions by routing each entry at construction into
 * the cheapest structure that can test it. The structures are an exact-name set, a trie of
 * patterns with a single trailing '*' or with only '?', a trie of reversed patterns with a single
 * leading '*', and an anchored regex for every other shape. Category flags set during routing let
 * matchesInternal skip empty structures. The name set becomes immutable once the base constructor
 * has added all entries.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.matching.CharTrie;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ExpressionActionFilter extends AbstractActionFilter {

    private Set<String> literals;

    private CharTrie prefixTrie;
    private CharTrie suffixTrie;
    private List<Pattern> regexFallback;

    private boolean hasAnyAsteriskInPatterns;
    private boolean hasAnyQuestionMarkInPatterns;

    private boolean hasPrefixCategory;
    private boolean hasSuffixOnlyCategory;
    private boolean hasMixedCategory;

    public ExpressionActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        super(ctx, operations, resourcePattern, resourcePatternType);
        this.literals = Set.copyOf(literals);
    }

    @Override
    void preInit() {
        this.literals = new HashSet<>();
        this.prefixTrie = new CharTrie(ctx);
        this.suffixTrie = new CharTrie(ctx);
        this.hasAnyAsteriskInPatterns = false;
        this.hasAnyQuestionMarkInPatterns = false;
        this.hasPrefixCategory = false;
        this.hasSuffixOnlyCategory = false;
        this.hasMixedCategory = false;
        this.regexFallback = new ArrayList<>();
    }

    @Override
    protected boolean useSchedulerIOInternal(boolean hasHighCardinality) {
        // A bare '*' already accepts every name, so only a high pattern-times-resource product
        // without one goes to the IO scheduler.
        return !hasWildcardResource && hasHighCardinality;
    }

    @Override
    protected boolean matchesInternal(Action action) {
        if(hasWildcardResource) {
            return true;
        }

        String resourceName = action.resourceName();

        // With only literal entries the set is the whole answer; e.g. 'orders,payments' accepts
        // exactly those two names.
        if (!hasAnyAsteriskInPatterns && !hasAnyQuestionMarkInPatterns) {
            return literals.contains(resourceName);
        }

        // Checks run from cheapest to costliest: set lookup, prefix trie, reversed-suffix trie,
        // then the regex list.
        if (literals.contains(resourceName)) {
            return true;
        }

        if (hasPrefixCategory && prefixTrie.matches(ResourcePatternType.EXPRESSION, action.resourceName())) {
            return true;
        }

        // Suffix patterns were stored reversed, so the name is reversed too. E.g. '*log' became
        // 'gol*' and 'app.log' becomes 'gol.ppa', so both are compared in the same order.
        if (hasSuffixOnlyCategory &&
                suffixTrie.matches(ResourcePatternType.EXPRESSION, new StringBuilder(action.resourceName())
                        .reverse().toString())) {
            return true;
        }

        if (hasMixedCategory) {
            return matchesExpression(resourceName);
        }

        return false;
    }

    @Override
    protected void addAclResourcePatternInternal(String resourcePattern) {
        // Routing order matters: a single trailing '*' is tested before a single leading one, and
        // '?'-only patterns before the regex fallback.
        if (!resourcePattern.contains("*") && !resourcePattern.contains("?")) {
            literals.add(resourcePattern);
            return;
        }

        if (ActionFilterConditions.hasOnlyOneEndingWildcard(resourcePattern)) {
            prefixTrie.add(resourcePattern);
            hasAnyAsteriskInPatterns = true;
            hasPrefixCategory = true;
            return;
        }

        if (ActionFilterConditions.hasOnlyOneStartingWildcard(resourcePattern)) {
            String reversed = new StringBuilder(resourcePattern).reverse().toString();
            suffixTrie.add(reversed);
            hasAnyAsteriskInPatterns = true;
            hasSuffixOnlyCategory = true;
            return;
        }

        // Patterns with '?' but no '*', e.g. 'log-??', share the prefix trie. The question-mark
        // flag keeps matchesInternal off the literal-only fast path.
        if (ActionFilterConditions.containsQuestionMarksWithoutWildcard(resourcePattern)) {
            prefixTrie.add(resourcePattern);
            hasAnyQuestionMarkInPatterns = true;
            hasPrefixCategory = true;
            return;
        }

        //Other cases fallback regex
        String regex = resourcePattern
                .replace(".", "\\.")
                .replace("*", ".*")
                .replace("?", ".");
        // Dots are escaped before '*' becomes '.*', so the inserted dot stays a wildcard; e.g.
        // 'a.*.b?' becomes '^a\..*\.b.$'. A lone '?' also lands here, as '^.$'.
        regexFallback.add(Pattern.compile("^" + regex + "$"));
        // Set even for a lone '?' so that matchesInternal leaves the literal-only fast path.
        hasAnyAsteriskInPatterns = true;
        hasMixedCategory = true;

    }

    private boolean matchesExpression(String resourceName) {
        // Linear scan in which each compiled pattern must match the whole name.
        return regexFallback.stream()
                .anyMatch(p -> p.matcher(resourceName).matches());
    }
}
