/*
 * Parses one classifier result into a tag typed by a String label, which the resolver later
 * re-labels with a category.
 */
package com.mineza.policy.pii_filtering.catalog;

import io.gravitee.resource.ai_model.api.result.ClassifierResults;

/**
 * A token labeled by the classifier, either with a prefix (B, I, S or E) as {@link Tagged}
 * or without one as {@link Tagless}.
 */
public interface IOBTag<T> {
    T label();

    float score();

    String token();

    int start();

    int end();

    static IOBTag<String> parse(ClassifierResults.ClassifierResult result) {
        String label = result.label();
        // A prefix is only a letter plus '-' or '_' followed by at least one more character. For
        // example, "b_EMAIL" becomes Tagged with label "EMAIL" and tag 'B', while "X-EMAIL" or
        // "B-" stay Tagless with the whole label.
        if (label.length() > 2 && (label.charAt(1) == '-' || label.charAt(1) == '_')) {
            char prefix = Character.toUpperCase(label.charAt(0));

            if (prefix == 'B' || prefix == 'I' || prefix == 'S' || prefix == 'E') {
                return new Tagged<>(
                        label.substring(2),
                        prefix,
                        result.score(),
                        result.token(),
                        result.start(),
                        result.end());
            }
        }
        return new Tagless<>(label, result.score(), result.token(), result.start(), result.end());
    }

    record Tagless<T>(T label, float score, String token, int start, int end) implements IOBTag<T> {
    }

    record Tagged<T>(T label, char tag, float score, String token, int start, int end) implements IOBTag<T> {

    }
}
