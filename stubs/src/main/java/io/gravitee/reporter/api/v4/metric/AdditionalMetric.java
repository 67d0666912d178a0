// Stand-in for the gateway's API: a named metric a policy adds to the request's metrics.
package io.gravitee.reporter.api.v4.metric;

public sealed interface AdditionalMetric {
    String name();

    record LongMetric(String name, long value) implements AdditionalMetric {}

    record DoubleMetric(String name, double value) implements AdditionalMetric {}
}
