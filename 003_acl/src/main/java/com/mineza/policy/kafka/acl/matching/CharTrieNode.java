package com.mineza.policy.kafka.acl.matching;

import java.util.HashMap;
import java.util.Map;

/**
 * Pattern flags are set only by CharTrie.add and are never cleared.
 */
public class CharTrieNode {
    final Map<Character, CharTrieNode> children = new HashMap<>();
    boolean isTerminal = false; // true if a pattern ends at this node
    boolean isPrefixAllowed = false; // true if a prefix pattern ends at this node
}
