/*
 * Tests the PII filtering policy through an HTTP context with a pattern-based token classifier
 * registered as "classifier", then its parts on their own: IOB label parsing, resolution of labels
 * to enabled categories, merging of classifier tags into spans, and the defaults of the
 * configuration. The request tests run onRequest to completion and read the rewritten body, the
 * metrics and the warnings. The response tests then set a response body and run the response
 * actions, which onRequest must have run first. Each helper builds its own context, so tests share
 * only the resource manager.
 */
package com.mineza.policy.pii_filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.pii_filtering.catalog.IOBTag;
import com.mineza.policy.pii_filtering.catalog.PiiCategory;
import com.mineza.policy.pii_filtering.catalog.PiiResolver;
import com.mineza.policy.pii_filtering.configuration.PiiFilteringPolicyConfiguration;
import com.mineza.stubs.http.HttpContext;
import com.mineza.stubs.resource.PatternTokenClassifier;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.gravitee.resource.ai_model.api.result.ClassifierResults;
import io.gravitee.resource.ai_model.api.result.ClassifierResults.ClassifierResult;
import io.gravitee.resource.api.ResourceManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PiiFilteringPolicyTest {
    /**
     * TEXT holds one email and one phone number, and REDACTED is TEXT with each of them replaced
     * by "[REDACTED]".
     */
    private static final String TEXT = "Mail jane.doe@example.com or call 555-123-4567";
    private static final String REDACTED = "Mail [REDACTED] or call [REDACTED]";

    /**
     * The policy finds the classifier by this name; a configuration naming any other resource
     * fails, as aMissingClassifierFailsWith500 shows.
     */
    private final ResourceManager resources = new ResourceManager().register("classifier", new PatternTokenClassifier());

    /**
     * Enables only EMAIL and PHONE, with no custom mapping and a threshold of 0.5; skipResponse
     * decides whether response bodies are filtered.
     */
    private static PiiFilteringPolicyConfiguration config(String resourceName, boolean skipResponse) {
        return new PiiFilteringPolicyConfiguration(resourceName, Set.of(PiiCategory.EMAIL, PiiCategory.PHONE), null, 0.5, skipResponse);
    }

    private HttpContext request(PiiFilteringPolicyConfiguration config, String body) {
        HttpContext ctx = new HttpContext(resources);
        ctx.request().body(Buffer.buffer(body));
        new PiiFilteringPolicy(config).onRequest(ctx).blockingAwait();
        return ctx;
    }

    /**
     * Response actions are the ones queued during onRequest, so this must follow request() on the
     * same context.
     */
    private static void respond(HttpContext ctx, String body) {
        ctx.response().body(Buffer.buffer(body));
        ctx.runResponseActions().blockingAwait();
    }

    /**
     * Casts every additional metric to a long metric and keys it by name, for comparing whole
     * maps.
     */
    private static Map<String, Long> metrics(HttpContext ctx) {
        return ctx.metrics().additionalMetrics().values().stream()
            .collect(Collectors.toMap(AdditionalMetric::name, metric -> ((AdditionalMetric.LongMetric) metric).value()));
    }

    @Test
    void theRequestBodyIsRedactedWithMetricsAndAWarning() {
        HttpContext ctx = request(config("classifier", false), TEXT);

        assertEquals(REDACTED, ctx.request().body().blockingGet().toString());
        // The content length follows the rewritten body: 34 characters for REDACTED rather than
        // the length of TEXT.
        assertEquals(REDACTED.length(), ctx.request().contentLength());
        // One counter per detected category plus a total, so one email and one phone give 1, 1 and
        // 2.
        assertEquals(Map.of("long_pii_email", 1L, "long_pii_phone", 1L, "long_pii_total", 2L), metrics(ctx));
        assertEquals("PII_DETECTED", ctx.warnings().getFirst().key());
        assertEquals("PII detected in request: EMAIL, PHONE", ctx.warnings().getFirst().message());
    }

    @Test
    void theResponseBodyIsRedactedUnlessSkipped() {
        // "hello" holds no PII, so only the response tests redaction. The skipped context differs
        // only in skipResponse.
        HttpContext filtered = request(config("classifier", false), "hello");
        respond(filtered, TEXT);
        HttpContext skipped = request(config("classifier", true), "hello");
        respond(skipped, TEXT);

        assertEquals(REDACTED, filtered.response().body().blockingGet().toString());
        assertEquals(REDACTED.length(), filtered.response().contentLength());
        assertEquals("PII detected in response: EMAIL, PHONE", filtered.warnings().getFirst().message());
        assertEquals(TEXT, skipped.response().body().blockingGet().toString());
    }

    @Test
    void aStreamingRequestIsRefusedWith400AndItsResponseLeftAlone() {
        HttpContext ctx = new HttpContext(resources);
        // A JSON body with "stream": true is refused with 400 before any classification.
        ctx.request().body(Buffer.buffer("{\"stream\": true, \"prompt\": \"" + TEXT + "\"}"));

        HttpContext.Interrupted interrupted = assertThrows(HttpContext.Interrupted.class, () -> new PiiFilteringPolicy(config("classifier", false)).onRequest(ctx).blockingAwait());
        // The test expects the response body to pass through unchanged after the refusal.
        respond(ctx, TEXT);

        assertEquals(400, interrupted.failure().statusCode());
        assertEquals("application/json", interrupted.failure().contentType());
        assertTrue(interrupted.failure().message().contains("Streaming is not supported."));
        assertEquals(TEXT, ctx.response().body().blockingGet().toString());
    }

    @Test
    void aMissingClassifierFailsWith500() {
        HttpContext.Interrupted interrupted = assertThrows(HttpContext.Interrupted.class, () -> request(config("other", false), TEXT));

        assertEquals(500, interrupted.failure().statusCode());
        assertEquals("PII analysis failed", interrupted.failure().message());
    }

    @Test
    void theCustomMappingOverridesTheCatalogForItsLabels() {
        // Maps the classifier's IP_ADDRESS label to DEVICE_IDENTIFIER and enables only that
        // category, so the address is redacted and the email is left as it is.
        PiiFilteringPolicyConfiguration config = new PiiFilteringPolicyConfiguration(
            "classifier", Set.of(PiiCategory.DEVICE_IDENTIFIER), Map.of("IP_ADDRESS", PiiCategory.DEVICE_IDENTIFIER), 0.5, false);

        HttpContext ctx = request(config, "from 10.1.2.3 by x@y.org");

        assertEquals("from [REDACTED] by x@y.org", ctx.request().body().blockingGet().toString());
        assertEquals(1L, metrics(ctx).get("long_pii_deviceIdentifier"));
    }

    /**
     * Builds a classifier result with a label, a score, fixed token text "t" and start and end
     * offsets.
     */
    private static ClassifierResult tag(String label, float score, int start, int end) {
        return new ClassifierResult(label, score, "t", start, end);
    }

    /**
     * Uses the EMAIL and PHONE configuration for resolution, with the threshold chosen by each
     * test.
     */
    private static List<RefineClassificationResults.Token> refine(double threshold, ClassifierResult... tags) {
        PiiResolver resolver = new PiiResolver(config("classifier", false));
        return new RefineClassificationResults(threshold, resolver).refine(new ClassifierResults(List.of(tags)));
    }

    @Test
    void labelsAreParsedAsIobTagsAndResolvedToEnabledCategories() {
        // The prefix is read case-insensitively and "_" is accepted as a separator, so
        // "i_PHONE_NUMBER" becomes entity PHONE_NUMBER with tag 'I'. "B-" has no entity and "X-"
        // is not a known prefix, so both parse as tagless.
        IOBTag<String> tagged = IOBTag.parse(tag("i_PHONE_NUMBER", 1f, 0, 1));
        PiiResolver resolver = new PiiResolver(config("classifier", false));

        assertEquals(new IOBTag.Tagged<>("PHONE_NUMBER", 'I', 1f, "t", 0, 1), tagged);
        assertInstanceOf(IOBTag.Tagless.class, IOBTag.parse(tag("B-", 1f, 0, 1)));
        assertInstanceOf(IOBTag.Tagless.class, IOBTag.parse(tag("X-EMAIL", 1f, 0, 1)));
        assertEquals(PiiCategory.EMAIL, resolver.resolveRaw(tag("B-EMAIL", 1f, 0, 1)).orElseThrow().label());
        // IP_ADDRESS resolves to nothing under this configuration, whereas "B-EMAIL" resolves to
        // the enabled EMAIL category.
        assertTrue(resolver.resolveRaw(tag("B-IP_ADDRESS", 1f, 0, 1)).isEmpty());
    }

    @Test
    void adjacentTagsOfOneCategoryMergeIntoOneSpan() {
        // The tags come out of order. Sorted by start, B-EMAIL 0–4 (0.9) and I-EMAIL 5–9 (0.7)
        // merge into one span 0–9 with score (0.9 + 0.7) / 2 = 0.8. The phone-number label becomes
        // PHONE, and the B-EMAIL at 20 starts a new span, giving three tokens.
        List<RefineClassificationResults.Token> tokens = refine(0.5,
            tag("I-EMAIL", 0.7f, 5, 9), tag("B-EMAIL", 0.9f, 0, 4), tag("B-PHONE_NUMBER", 0.9f, 10, 14), tag("B-EMAIL", 0.9f, 20, 24));

        assertEquals(3, tokens.size());
        assertEquals(List.of(0, 9, PiiCategory.EMAIL), List.of(tokens.get(0).start(), tokens.get(0).end(), tokens.get(0).label()));
        assertEquals(0.8, tokens.get(0).score(), 1e-6);
        assertEquals(PiiCategory.PHONE, tokens.get(1).label());
        assertEquals(20, tokens.get(2).start());
    }

    @Test
    void loneInsideTagsAndScoresNotAboveTheThresholdAreDropped() {
        // At threshold 0.75, the I-EMAIL with no B before it is dropped, B-EMAIL at exactly 0.75
        // is dropped because a score must be above the threshold, and the unprefixed "EMAIL" at
        // 0.8 is kept, so one token is left, at 20.
        List<RefineClassificationResults.Token> tokens = refine(0.75,
            tag("I-EMAIL", 0.9f, 0, 4), tag("B-EMAIL", 0.75f, 10, 14), tag("EMAIL", 0.8f, 20, 24));

        assertEquals(1, tokens.size());
        assertEquals(20, tokens.getFirst().start());
    }

    @Test
    void theConfigurationDefaultsTheThresholdAndEmptyCollections() {
        // A threshold of 0 becomes 0.5, 0.005 comes out as 0.01, and 0.3 is kept. Null categories
        // and a null mapping become empty collections.
        PiiFilteringPolicyConfiguration unset = new PiiFilteringPolicyConfiguration("r", null, null, 0, false);

        assertEquals(0.5, unset.threshold());
        assertEquals(0.01, new PiiFilteringPolicyConfiguration("r", null, null, 0.005, false).threshold());
        assertEquals(0.3, new PiiFilteringPolicyConfiguration("r", null, null, 0.3, false).threshold());
        assertEquals(Set.of(), unset.categories());
        assertEquals(Map.of(), unset.customMapping());
    }
}
