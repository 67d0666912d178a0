// Stand-in for the gateway's API: how long an in-memory cache keeps its entries (0: no limit).
package io.gravitee.node.api.cache;

public record CacheConfiguration(long timeToIdleInMs, long timeToLiveInMs) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long timeToIdleInMs;
        private long timeToLiveInMs;

        public Builder timeToIdleInMs(long timeToIdleInMs) {
            this.timeToIdleInMs = timeToIdleInMs;
            return this;
        }

        public Builder timeToLiveInMs(long timeToLiveInMs) {
            this.timeToLiveInMs = timeToLiveInMs;
            return this;
        }

        public CacheConfiguration build() {
            return new CacheConfiguration(timeToIdleInMs, timeToLiveInMs);
        }
    }
}
