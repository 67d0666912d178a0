// Stand-in for the gateway's API: what a request and a response share, headers and a body.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.function.Function;

public abstract class HttpMessage {
    private final HttpHeaders headers = HttpHeaders.create();
    private Buffer body;
    private long contentLength = -1;

    public HttpHeaders headers() {
        return headers;
    }

    /**
     * The body, read when subscribed; empty when there is none.
     */
    public Maybe<Buffer> body() {
        return Maybe.fromCallable(() -> body);
    }

    public void body(Buffer body) {
        this.body = body;
        this.contentLength = body.length();
    }

    /**
     * Hands the body to the transformer when subscribed and keeps what it emits as the new body.
     */
    public Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> transformer) {
        return Completable.defer(() -> transformer.apply(body()).doOnSuccess(b -> body = b).ignoreElement());
    }

    public void contentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long contentLength() {
        return contentLength;
    }
}
