/*
 * Decides whether a Kafka action is covered by one ACL entry: the action must first fit one of the
 * configured operations, and then its resource name is tested against comma-separated patterns
 * according to the pattern type. The constructor splits the pattern text once. Expression patterns
 * are turned into regexes and kept in a map shared by every instance.
 */
package com.mineza.policy.kafka.acl.authorizer;

import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * 
 * This class serves as a filter for a given action by applying filtered values from the ACL
 * for the specified resource type and resource name.
 * 
 */
@Slf4j
public class ActionFilter {

  /**
   * Resource pattern that matches any resource name with the LITERAL and MATCH pattern types.
   */
  private static final String WILDCARD_NAME = "*";

  /**
   * Checked before an expression becomes a regex, so the only metacharacters that reach the
   * compiler are the dot, which is escaped later, and the two wildcards.
   */
  private static final Pattern EXPRESSION_RESOURCE_PATTERN = Pattern.compile("^[a-zA-Z0-9*?._-]+$");

  private final List<String> resourcePatterns;
  private final ResourcePatternType resourcePatternType;
  private List<Operation> operations;
  /**
   * Keyed by the raw pattern text and shared by all filters, so each distinct valid expression is
   * compiled only once.
   */
  private static final Map<String, Pattern> expressionPatternCache = new ConcurrentHashMap<>();

  /**
   * Fails fast on null operations, and on a null pattern with any non-null type other than ANY; a
   * null type is accepted here and only rejected later in matches.
   */
  public ActionFilter(List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
    this.operations = Objects.requireNonNull(operations, "operations can't be null");
    this.resourcePatterns = sanitizeResourcePattern(resourcePattern);
    this.resourcePatternType = resourcePatternType;
    if (resourcePatternType != null
            && resourcePatternType != ResourcePatternType.ANY
            && resourcePattern == null) {
      throw new IllegalArgumentException("resourcePattern can't be null with resourcePatternType " + resourcePatternType);
    }
  }

  public boolean matches(Action action) {

    if (operations.stream().noneMatch( op ->
      op.isApplicableTo(action))
    ) {
      return false;
    }

    // Reached only after an operation fits, so a filter with a null type throws just for actions
    // it would otherwise have to judge by name.
    if (resourcePatternType == null) {
      throw new IllegalArgumentException("resourcePatternType can't be null with a non-null action.resourceName()");
    }

    // Example with patterns "orders, logs": LITERAL matches "orders" but not "orders-eu", PREFIXED
    // also matches "orders-eu", and MATCH acts like PREFIXED but accepts any name once "*" is
    // listed.
    return switch (resourcePatternType) {
      case ANY -> true;
      case LITERAL -> resourcePatterns.contains(WILDCARD_NAME) || resourcePatterns.contains(action.resourceName());
      case PREFIXED -> resourcePatterns.stream().anyMatch(action.resourceName()::startsWith);
      case MATCH -> resourcePatterns.contains(WILDCARD_NAME) ||
              resourcePatterns.stream().anyMatch(action.resourceName()::startsWith);
      case EXPRESSION -> resourcePatterns.stream()
              .anyMatch(resourcePattern -> matchesExpression(action.resourceName(), resourcePattern));
    };
  }

  /**
   * Ignores resource names and the pattern type, so it never throws for a null type and suits
   * checks that need only the resource type and operation.
   */
  public boolean matchesResourceTypeAndOperation(Action action) {
    return operations.stream().anyMatch(op ->
            op.isApplicableTo(action)
    );
  }

  /**
   * "a, b,,c" becomes [a, b, c]; a blank string gives an empty list, which no LITERAL, PREFIXED,
   * MATCH or EXPRESSION check can match.
   */
  private List<String> sanitizeResourcePattern(String resourcePattern) {
    if (resourcePattern == null) {
      return List.of();
    }

    return Stream.of(resourcePattern.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
  }

  private boolean matchesExpression(String resourceName, String resourcePattern) {
    try {
      // Example: "app.*-v?" becomes ^app\..*-v.$ and matches "app.sales-v2". When the lambda
      // throws, ConcurrentHashMap stores no entry, so an invalid pattern is checked and logged
      // again on every call.
      Pattern compiledResourcePattern = expressionPatternCache.computeIfAbsent(resourcePattern, pattern -> {
        // Validate the pattern before compiling
        if (!EXPRESSION_RESOURCE_PATTERN.matcher(pattern).matches()) {
          log.warn("Invalid expression pattern: {}. Only ASCII alphanumerics, '.', '_', '-' and wildcards '*' and '?' are allowed",
                  pattern);
          throw new IllegalArgumentException("Invalid expression pattern: " + pattern);
        }
        // Escape the dot and convert wildcards:
        String resourceNameRegex = pattern
                .replace(".", "\\.")  // Escape the dot
                .replace("*", ".*")   // Replace '*' with regex equivalent
                .replace("?", ".");   // Replace '?' with regex equivalent

        // Compile the regex pattern
        return Pattern.compile("^" + resourceNameRegex + "$");
      });

      // Check if the resourceName matches the pattern
      return compiledResourcePattern.matcher(resourceName).matches();
    } catch (IllegalArgumentException e) {
      // An invalid pattern never matches
      return false;
    }
  }
}
