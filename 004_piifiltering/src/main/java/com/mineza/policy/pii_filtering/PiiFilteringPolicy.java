/*
 * Redacts personal data from request bodies and, unless response filtering is skipped, from
 * response bodies. Each whole body is sent as text to an AI classifier resource looked up by name,
 * the results are refined into spans, and each span is replaced with a fixed marker. onRequest
 * first registers the response action and then transforms the request body. When response
 * filtering is on, a request body with a stream flag set to true is rejected with a 400. The
 * internal attribute it sets makes the response action pass the body through, and any other
 * failure becomes a 500.
 */
package com.mineza.policy.pii_filtering;

import com.mineza.policy.pii_filtering.catalog.PiiCategory;
import com.mineza.policy.pii_filtering.catalog.PiiResolver;
import com.mineza.policy.pii_filtering.configuration.PayloadOrigin;
import com.mineza.policy.pii_filtering.configuration.PiiFilteringPolicyConfiguration;

import io.gravitee.common.http.HttpStatusCode;
import io.gravitee.common.http.MediaType;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.policy.api.annotations.RequireResource;
import io.gravitee.resource.ai_model.api.AiTextModelResource;
import io.gravitee.resource.ai_model.api.model.PromptInput;
import io.gravitee.resource.ai_model.api.result.ClassifierResults;
import io.gravitee.resource.api.ResourceManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@RequireResource
@Slf4j
public class PiiFilteringPolicy implements HttpPolicy {

    /**
     * Marker text that replaces each detected span; its length usually differs from the span, so
     * later offsets would shift if spans were replaced front to back.
     */
    private static final String REDACTION = "[REDACTED]";
    private static final String METRIC_TOTAL = "long_pii_total";
    /**
     * JSON body returned with the 400 interruption when a streaming request is refused.
     */
    private static final String STREAMING_ERROR_MESSAGE = "{\"error\": {\"message\": \"Streaming is not supported.\", \"type\": \"invalid_request_error\", \"param\": \"stream\"}}";
    /**
     * Matches a stream key quoted with either quote kind, closed by the same quote via the
     * backreference, then a colon and true with any whitespace, in any letter case. For example
     * "STREAM" : TRUE matches. It searches the raw text, so a nested stream key anywhere in the
     * body also matches.
     */
    private static final Pattern STREAM_PATTERN = Pattern.compile("(['\"])stream\\1\\s*:\\s*true", Pattern.CASE_INSENSITIVE);

    /**
     * Internal attribute key; a Boolean true tells the response action to leave that exchange's
     * response body unredacted.
     */
    public static final String DISABLE_PII_ATTR = "disable.pii";

    private final PiiFilteringPolicyConfiguration configuration;
    private final RefineClassificationResults refineClassificationResults;

    public PiiFilteringPolicy(PiiFilteringPolicyConfiguration configuration) {
        this.configuration = configuration;
        PiiResolver piiResolver = new PiiResolver(this.configuration);
        // The resolver's label mapping and the threshold are fixed once per policy instance from
        // its configuration.
        this.refineClassificationResults = new RefineClassificationResults(configuration.threshold(), piiResolver);
    }

    @Override
    public String id() {
        return "pii-filtering";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // Deferring runs this setup on each subscription and sends any exception thrown while
        // building it to the error handler below.
        return Completable.defer(() -> {
            if (!configuration.skipResponsePayloadFiltering()) {
                ctx.addActionOnResponse(
                    this,
                    c -> {
                        // Boolean.TRUE.equals treats a missing attribute (null) as false, so
                        // redaction runs by default.
                        if (Boolean.TRUE.equals(c.getInternalAttribute(DISABLE_PII_ATTR))) {
                            return Completable.complete();
                        }
                        return c
                            .response()
                            .onBody(respBody ->
                                respBody.flatMap(payload ->
                                    processPayload(c, payload, PayloadOrigin.RESPONSE).flatMapMaybe(redacted -> {
                                        // Content length is reset to the redacted buffer's length
                                        // because the marker changes the body size.
                                        c.response().contentLength(redacted.length());
                                        return Maybe.just(redacted);
                                    })
                                )
                            );
                    }
                );
            }

            return ctx
                .request()
                .onBody(requestBody ->
                    requestBody.flatMap(payload -> {
                        // The streaming check applies only when response filtering is on; with it
                        // skipped, a streaming request is redacted like any other body.
                        if (!configuration.skipResponsePayloadFiltering() && isStreamingEnabled(payload.toString())) {
                            // Set before failing so the response action skips the 400 error body
                            // that the interruption produces.
                            ctx.putInternalAttribute(DISABLE_PII_ATTR, true);
                            return Maybe.error(new StreamingNotAllowedException());
                        }

                        return processPayload(ctx, payload, PayloadOrigin.REQUEST).flatMapMaybe(redacted -> {
                            ctx.request().contentLength(redacted.length());
                            return Maybe.just(redacted);
                        });
                    })
                );
        })
            .onErrorResumeNext(throwable -> {
                if (throwable instanceof StreamingNotAllowedException) {
                    return ctx.interruptWith(
                        new ExecutionFailure(HttpStatusCode.BAD_REQUEST_400)
                            .message(STREAMING_ERROR_MESSAGE)
                            .contentType(MediaType.APPLICATION_JSON)
                            .cause(throwable)
                    );
                }
                // Every other error, including a missing AI resource or a failed model call, ends
                // the exchange with a 500.
                return ctx.interruptWith(
                    new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
                        .message("PII analysis failed")
                        .cause(throwable)
                );
            });
    }

    /**
     * Produces the redacted body, or an error when the named resource cannot be found.
     */
    private Single<Buffer> processPayload(HttpPlainExecutionContext ctx, Buffer body, PayloadOrigin origin) {
        AiTextModelResource<?, ?, ClassifierResults> aiResource = getAiResource(ctx);
        if (aiResource == null) {
            return Single.error(new Exception("AI Resource '" + configuration.resourceName() + "' not found"));
        }

        // The span offsets from the model are used as indexes into this same string, so it must be
        // exactly the text the model was given.
        var content = body.toString();
        return aiResource
            .invokeModel(new PromptInput(content))
            .map(results -> {
                // Tokens come back in start order, already merged and filtered by category,
                // structure and score.
                List<RefineClassificationResults.Token> refine = refineClassificationResults.refine(results);

                var labels = refine.stream().map(RefineClassificationResults.Token::label).toList();
                handleMetrics(ctx, labels, origin);

                // Replacing from the last token to the first keeps earlier offsets valid. For
                // example, "Call Bob now" with a span 5..8 becomes "Call [REDACTED] now"
                // (StringBuilder end is exclusive). The combiner is only used by parallel streams,
                // and this stream is sequential.
                StringBuilder redacted = refine
                    .reversed()
                    .stream()
                    .reduce(
                        new StringBuilder(content),
                        (sb, r) -> sb.replace(r.start(), r.end(), REDACTION),
                        StringBuilder::append
                    );

                return Buffer.buffer(redacted.toString());
            });
    }

    /**
     * Counts detections per category metric and records a total and a warning. For labels [PERSON,
     * PERSON, EMAIL] it puts long_pii_personName=2, long_pii_email=1 and long_pii_total=3, and it
     * warns with "PII detected in <origin>: PERSON, EMAIL".
     */
    private void handleMetrics(HttpPlainExecutionContext ctx, List<PiiCategory> results, PayloadOrigin origin) {
        results
            .stream()
            .collect(Collectors.groupingBy(PiiCategory::getMetricName, Collectors.counting()))
            .forEach((key, val) -> ctx.metrics().putAdditionalMetric(key, val));

        // With no detections, no total metric and no warning are recorded.
        if (!results.isEmpty()) {
            ctx.metrics().putAdditionalMetric(METRIC_TOTAL, (long) results.size());
            String labels = results
                .stream()
                .map(Enum::name)
                .distinct()
                .collect(Collectors.joining(", "));
            // Distinct category names are listed in first-seen order, after the origin's string
            // form.
            ctx.warnWith(new ExecutionWarn("PII_DETECTED").message("PII detected in %s: %s".formatted(origin, labels)));
        }
    }

    private boolean isStreamingEnabled(String jsonPayload) {
        if (jsonPayload == null) return false;
        return STREAM_PATTERN.matcher(jsonPayload).find();
    }

    /**
     * The resource is looked up on every payload through an unchecked cast; the caller treats a
     * null result as not found.
     */
    private AiTextModelResource<?, ?, ClassifierResults> getAiResource(HttpPlainExecutionContext ctx) {
        ResourceManager resourceManager = ctx.getComponent(ResourceManager.class);
        return (AiTextModelResource) resourceManager.getResource(configuration.resourceName());
    }

    /**
     * Used only as a marker so the error handler can choose the 400 response.
     */
    private static class StreamingNotAllowedException extends RuntimeException {
        public StreamingNotAllowedException() {
            super("Streaming mode is not supported by this policy.");
        }
    }
}
