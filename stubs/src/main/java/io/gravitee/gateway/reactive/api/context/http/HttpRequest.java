// Stand-in for the gateway's API: the request as a policy sees it.
package io.gravitee.gateway.reactive.api.context.http;

public class HttpRequest extends HttpMessage {}
