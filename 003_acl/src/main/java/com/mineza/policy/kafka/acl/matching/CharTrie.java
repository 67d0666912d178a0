/*
 * Stores access patterns character by character in a trie and tests resource names against them.
 * add builds paths from the shared root, where '*' means any remaining input is accepted and '?'
 * is kept as an ordinary child that matching treats as any single character. matches walks the
 * tree recursively, and the pattern type decides whether a stored pattern that ends early still
 * counts as a match.
 */
package com.mineza.policy.kafka.acl.matching;

import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.utils.ApiLog;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CharTrie {
    final KafkaExecutionContext ctx;
    final CharTrieNode root = new CharTrieNode();

    public CharTrie(KafkaExecutionContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Everything after the first '*' is dropped, so "a*b" only marks node 'a' as prefix-allowed
     * and never stores 'b'. An empty pattern marks the root terminal, and adding the same pattern
     * twice changes nothing.
     */
    public void add(final String pattern) {
        CharTrieNode node = root;
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '*') {
                node.isPrefixAllowed = true;
                if (i == pattern.length() - 1) {
                    node.isTerminal = true;
                }
                return;
            }
            node = node.children.computeIfAbsent(c, k -> new CharTrieNode());
        }
        node.isTerminal = true;
    }

    /**
     * @param input The input string to match against the trie
     * @return true if the input string matches any of the patterns in the trie, false otherwise
     */
    public boolean matches(ResourcePatternType resourcePatternType, final String input) {
        // LITERAL is refused even when a stored pattern equals the input exactly.
        if (ResourcePatternType.LITERAL.equals(resourcePatternType)) {
            ApiLog.warn(ctx, log, "Literal resource pattern type is not supported by the CharTrie implementation.");
            return false;
        }
        return matchesRecursively(resourcePatternType, root, input, 0);
    }

    /**
     * The exact child is tried before the '?' child at each step. Example: with "to?ic" stored and
     * input "topic", 't' and 'o' follow exact children, 'p' has none so the '?' child takes it,
     * then 'i' and 'c' reach a terminal node at the end of the input.
     */
    protected boolean matchesRecursively(ResourcePatternType resourcePatternType, final CharTrieNode node, final String input, final int index) {
        // For PREFIXED and MATCH, a terminal node reached early accepts the rest of the input, so
        // stored "app" matches "apple". For other types it counts only at the end of the input.
        if (isPrefixedOrMatchPatternType(resourcePatternType) && node.isTerminal) {
            return true;
        }
        // This is checked before the end-of-input test, so "ab*" matches "ab" itself as well as
        // "abc".
        if (node.isPrefixAllowed) {
            return true;
        }
        if (index == input.length()) {
            return node.isTerminal;
        }
        final char c = input.charAt(index);
        final CharTrieNode next = node.children.get(c);
        if (next != null && matchesRecursively(resourcePatternType, next, input, index + 1)) {
            return true;
        }
        final CharTrieNode questionMarkNode = node.children.get('?');
        return (questionMarkNode != null && matchesRecursively(resourcePatternType, questionMarkNode, input, index + 1));
    }

    private static boolean isPrefixedOrMatchPatternType(ResourcePatternType resourcePatternType) {
        return ResourcePatternType.PREFIXED == resourcePatternType || ResourcePatternType.MATCH == resourcePatternType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CharTrie:\n");
        buildTreeString(root, sb, "", true);
        return sb.toString();
    }

    private void buildTreeString(CharTrieNode node, StringBuilder sb, String prefix, boolean isRoot) {
        if (isRoot) {
            sb.append("ROOT");
        }

        if (node.isTerminal) {
            sb.append(" [TERMINAL]");
        }

        if (node.isPrefixAllowed) {
            sb.append(" [PREFIX_ALLOWED: *]");
        }

        sb.append("\n");

        var childrenKeys = node.children.keySet().stream().sorted().toList();
        for (int i = 0; i < childrenKeys.size(); i++) {
            Character c = childrenKeys.get(i);
            boolean isLast = (i == childrenKeys.size() - 1);

            sb.append(prefix);
            sb.append(isLast ? "└── " : "├── ");
            sb.append("'").append(c).append("'");

            String childPrefix = prefix + (isLast ? "    " : "│   ");
            buildTreeString(node.children.get(c), sb, childPrefix, false);
        }
    }
}
