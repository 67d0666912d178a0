// Stand-in for the gateway's API: the response as a policy or an invoker sees it.
package io.gravitee.gateway.reactive.api.context.http;

public class HttpResponse extends HttpMessage {
    private int status = 200;

    public int status() {
        return status;
    }

    public HttpResponse status(int status) {
        this.status = status;
        return this;
    }
}
