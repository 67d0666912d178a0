// Stand-in for the gateway's API: the metrics of one request, each additional metric by name.
package io.gravitee.reporter.api.v4.metric;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Metrics {
    private final Map<String, AdditionalMetric> additionalMetrics = new LinkedHashMap<>();

    public void setAdditionalMetrics(Collection<? extends AdditionalMetric> metrics) {
        additionalMetrics.clear();
        metrics.forEach(metric -> additionalMetrics.put(metric.name(), metric));
    }

    public void putAdditionalMetric(String name, long value) {
        additionalMetrics.put(name, new AdditionalMetric.LongMetric(name, value));
    }

    public Map<String, AdditionalMetric> additionalMetrics() {
        return additionalMetrics;
    }
}
