/*
 * Static checks that sort a wildcard pattern into a matching category; all three reject
 * one-character patterns.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

public class ActionFilterConditions {

    private static final String WILDCARD_NAME = "*";

    private static final String QUESTION_MARK_NAME = "?";

    /**
     * E.g. 'a?c' is true, '?' is false, and 'a?*' is false.
     */
    public static boolean containsQuestionMarksWithoutWildcard(String resourcePattern) {
        return resourcePattern.length() > 1 &&
                resourcePattern.contains(QUESTION_MARK_NAME) &&
                !resourcePattern.contains(WILDCARD_NAME);
    }

    /**
     * E.g. '*log' and '*l?g' are true, since '?' is allowed; '*a*' is false because the last '*'
     * is not at index 0.
     */
    public static boolean hasOnlyOneStartingWildcard(String resourcePattern) {
            return resourcePattern.length() > 1 &&
                    resourcePattern.startsWith(WILDCARD_NAME) &&
                    resourcePattern.lastIndexOf(WILDCARD_NAME) == 0;
    }

    /**
     * E.g. 'log*' is true; 'l*g*' is false because the first '*' is not the last character.
     */
    public static boolean hasOnlyOneEndingWildcard(String resourcePattern) {
        return resourcePattern.length() > 1 &&
                resourcePattern.endsWith(WILDCARD_NAME) &&
                resourcePattern.indexOf(WILDCARD_NAME) == resourcePattern.length() - 1;
    }

}
