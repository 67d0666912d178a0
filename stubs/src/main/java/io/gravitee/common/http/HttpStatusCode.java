// Stand-in for the gateway's API: the HTTP status codes the policies name.
package io.gravitee.common.http;

public interface HttpStatusCode {
    int BAD_REQUEST_400 = 400;
    int INTERNAL_SERVER_ERROR_500 = 500;
}
