// Stand-in for the gateway's API: an HTTP policy run on the request.
package io.gravitee.gateway.reactive.api.policy.http;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface HttpPolicy {
    String id();

    Completable onRequest(HttpPlainExecutionContext ctx);
}
