// Stand-in for the gateway's API: evaluates the `{#...}` expressions of a configuration.
package io.gravitee.el;

import io.reactivex.rxjava3.core.Maybe;

public interface TemplateEngine {
    /**
     * Evaluates on subscription; completes empty when the result is null.
     */
    <T> Maybe<T> eval(String template, Class<T> type);

    /**
     * Evaluates at once; throws ExpressionEvaluationException when the template doesn't parse or
     * evaluate.
     */
    <T> T evalNow(String template, Class<T> type);
}
