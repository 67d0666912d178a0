// Stand-in for the gateway's API: the HTTP execution context an invoker works on.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.reactive.api.ExecutionWarn;

public interface HttpExecutionContext {
    HttpResponse response();

    void warnWith(ExecutionWarn warn);

    <T> T getAttribute(String name);
}
