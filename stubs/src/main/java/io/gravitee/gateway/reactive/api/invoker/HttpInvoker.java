// Stand-in for the gateway's API: what calls the backend for a request.
package io.gravitee.gateway.reactive.api.invoker;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface HttpInvoker {
    String getId();

    Completable invoke(HttpExecutionContext ctx);
}
