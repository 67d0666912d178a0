// Stand-in for the gateway's API: a warning a policy reports without ending the request.
package io.gravitee.gateway.reactive.api;

public class ExecutionWarn {
    private final String key;
    private String message;
    private Throwable cause;

    public ExecutionWarn(String key) {
        this.key = key;
    }

    public ExecutionWarn message(String message) {
        this.message = message;
        return this;
    }

    public ExecutionWarn cause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public String key() {
        return key;
    }

    public String message() {
        return message;
    }

    public Throwable cause() {
        return cause;
    }
}
