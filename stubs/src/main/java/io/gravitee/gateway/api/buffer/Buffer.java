// Stand-in for the gateway's API: a body held as text.
package io.gravitee.gateway.api.buffer;

import java.nio.charset.StandardCharsets;

public final class Buffer {
    private final String content;

    private Buffer(String content) {
        this.content = content;
    }

    public static Buffer buffer(String content) {
        return new Buffer(content);
    }

    /**
     * The length in bytes, as a content length counts it.
     */
    public int length() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String toString() {
        return content;
    }
}
