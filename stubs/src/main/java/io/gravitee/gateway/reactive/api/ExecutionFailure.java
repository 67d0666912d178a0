// Stand-in for the gateway's API: why a policy ends the request, and what the client is answered.
package io.gravitee.gateway.reactive.api;

public class ExecutionFailure {
    private int statusCode;
    private String message;
    private String key;
    private String contentType;
    private Throwable cause;

    public ExecutionFailure() {}

    public ExecutionFailure(int statusCode) {
        this.statusCode = statusCode;
    }

    public ExecutionFailure statusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ExecutionFailure message(String message) {
        this.message = message;
        return this;
    }

    public ExecutionFailure key(String key) {
        this.key = key;
        return this;
    }

    public ExecutionFailure contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ExecutionFailure cause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public int statusCode() {
        return statusCode;
    }

    public String message() {
        return message;
    }

    public String key() {
        return key;
    }

    public String contentType() {
        return contentType;
    }

    public Throwable cause() {
        return cause;
    }
}
