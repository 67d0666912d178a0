/*
 * Routes each request through a semantic cache lookup before the backend call. onRequest waits for
 * the request body, evaluates the prompt expression and embeds that text with the model resource.
 * It then adds metadata built from the configured parameters and asks the vector store for the
 * nearest match. The outcome replaces the context's "invoker" attribute with an
 * AiSemanticCachingInvoker built around the previous one. The final fields are set once from the
 * configuration and only read afterwards, and a failure anywhere in the chain becomes a warning
 * instead of failing the request.
 */
package com.mineza.policy.ai.semantic.caching;

import com.google.common.hash.Hashing;
import com.mineza.policy.ai.semantic.caching.configuration.AiSemanticCachingPolicyConfiguration;
import com.mineza.policy.ai.semantic.caching.configuration.Parameter;
import com.mineza.policy.ai.semantic.caching.invoker.AiSemanticCachingInvoker;
import com.mineza.policy.ai.semantic.caching.resource.ResourceProvider;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.resource.ai.vector.store.api.VectorEntity;
import io.gravitee.resource.ai_model.api.model.PromptInput;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

@Slf4j
public class AiSemanticCachingPolicy implements HttpPolicy {
    private static final String AI_CONTEXT_CACHING = "ai-context-caching";
    /**
     * Reused by getMetadata to turn evaluated parameter entries into one map; when two parameters
     * share a key, the entry emitted later wins.
     */
    private static final Collector<Map.Entry<String, Object>, ?, Map<String, Object>> MAP_COLLECTOR = Collectors.toMap(
        Map.Entry::getKey,
        Map.Entry::getValue,
        (v1, v2) -> v2 // in case of duplicate keys, take the last value
    );

    private final ResourceProvider resourceProvider;
    private final String promptExpression;
    private final String cacheCondition;
    private final List<Parameter> parameters;

    public AiSemanticCachingPolicy(AiSemanticCachingPolicyConfiguration config) {
        this.promptExpression = config.getPromptExpression();
        this.cacheCondition = config.getCacheCondition();
        this.parameters = config.getParameters();
        this.resourceProvider = new ResourceProvider(config);
    }

    @Override
    public String id() {
        return AI_CONTEXT_CACHING;
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // The body value itself is dropped: waiting on it only ensures the body has been read
        // before the prompt expression is evaluated. If the body or the expression yields nothing,
        // the chain completes empty and doOnEvent calls invoke with null.
        return ctx
            .request()
            .body()
            .flatMap(body -> getExpression(ctx, promptExpression))
            .map(PromptInput::new)
            .flatMapSingle(content -> findRelevant(ctx, content))
            .doOnEvent((result, throwable) -> invoke(ctx, result))
            .ignoreElement()
            .onErrorResumeNext(t -> {
                // Errors from the embedding model, metadata evaluation or vector store end here as
                // a warning, and the policy completes normally so the request goes on with its
                // original invoker.
                ctx.warnWith(new ExecutionWarn("SEMANTIC_CACHE_FAIL").message("Could not perform semantic caching").cause(t));
                return Completable.complete();
            });
    }

    private void invoke(HttpPlainExecutionContext ctx, @Nullable CacheResult result) {
        // doOnEvent passes a null result both when the chain completed empty and when it failed,
        // so either case only records a cache-error metric and leaves the invoker untouched.
        if (result == null) {
            ctx.metrics().setAdditionalMetrics(List.of(MetricsUtils.longMetric("cache-error", 1)));
            return;
        }

        ctx.metrics().setAdditionalMetrics(result.metrics());
        // The current invoker is read first and passed into the AiSemanticCachingInvoker that
        // replaces it under the same attribute key, together with this lookup's result and the
        // cache condition.
        HttpInvoker defaultInvoker = (HttpInvoker) ctx.getInternalAttribute("invoker");
        ctx.setInternalAttribute(
            "invoker",
            new AiSemanticCachingInvoker(
                defaultInvoker,
                resourceProvider.vectorStore(ctx),
                result,
                ctx.getTemplateEngine(),
                cacheCondition
            )
        );
    }

    private Single<CacheResult> findRelevant(HttpPlainExecutionContext ctx, PromptInput content) {
        // The embedding is computed from the prompt text first, then the metadata is evaluated;
        // both go into one VectorEntity that serves as the query and, on a miss, as the entity
        // kept in CacheResult.miss.
        return resourceProvider
            .aiTextEmbeddingModel(ctx)
            .invokeModel(content)
            .flatMap(embeddingResult ->
                getMetadata(ctx.getTemplateEngine()).flatMap(metadata -> {
                    var v = new VectorEntity(content.promptContent(), embeddingResult.embeddings(), metadata);
                    // Only the first result from the store is used, and CacheResult.hit may still
                    // turn it into a miss when the stored entity has no id.
                    return resourceProvider
                        .vectorStore(ctx)
                        .findRelevant(v)
                        .firstElement()
                        // in case of no results, return a miss to indicate that the cache needs to be filled with the new response
                        .map(CacheResult::hit)
                        .defaultIfEmpty(CacheResult.miss(v));
                })
            );
    }

    private Single<Map<String, Object>> getMetadata(TemplateEngine templateEngine) {
        // Each parameter's value is an expression; a parameter whose expression yields no value is
        // left out of the map rather than stored as null, and with no parameters the result is an
        // empty map.
        return Flowable.fromIterable(parameters)
            .flatMapMaybe(parameter ->
                templateEngine
                    .eval(parameter.value(), Object.class)
                    .map(value -> parameter.encode() ? encodeValue(String.valueOf(value)) : value)
                    .map(value -> Map.entry(parameter.key(), value))
            )
            .toList()
            .map(entries -> entries.stream().collect(MAP_COLLECTOR));
    }

    /**
     * Replaces the value with a fixed-length digest: the 128-bit murmur3 hash gives 16 bytes,
     * which unpadded URL-safe Base64 writes as 22 characters whatever the input length.
     */
    private static Object encodeValue(String value) {
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(Hashing.murmur3_128().hashString(value, StandardCharsets.UTF_8).asBytes());
    }

    private Maybe<String> getExpression(HttpPlainExecutionContext ctx, String expression) {
        return ctx.getTemplateEngine().eval(expression, String.class);
    }
}
