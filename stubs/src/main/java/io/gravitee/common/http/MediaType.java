// Stand-in for the gateway's API: the media types the policies name.
package io.gravitee.common.http;

public final class MediaType {
    public static final String APPLICATION_JSON = "application/json";

    private MediaType() {}
}
