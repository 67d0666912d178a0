// Stand-in for the gateway's API: a policy run on the request and on the response.
package io.gravitee.gateway.reactive.api.policy;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface Policy {
    String id();

    Completable onRequest(HttpExecutionContext ctx);

    Completable onResponse(HttpExecutionContext ctx);
}
