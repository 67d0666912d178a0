// Stand-in for the gateway's API: an expression that doesn't parse or evaluate.
package io.gravitee.el.exceptions;

public class ExpressionEvaluationException extends RuntimeException {
    public ExpressionEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
