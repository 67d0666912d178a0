/*
 * Serves an HTTP request from a semantic cache, or forwards it and stores the result. invoke
 * switches on a CacheResult that is already decided when this invoker is built. On a hit, it
 * writes the status, headers and body held in the matched vector entity's metadata into the
 * response. On a miss, it runs the delegate invoker first. Then, if the cache condition expression
 * evaluates to true, it copies the finished response into a new vector entity. The store write is
 * subscribed on the io scheduler and is not awaited, so the response does not wait for it.
 */
package com.mineza.policy.ai.semantic.caching.invoker;

import com.mineza.policy.ai.semantic.caching.CacheResult;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpResponse;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.resource.ai.vector.store.api.VectorEntity;
import io.gravitee.resource.ai.vector.store.api.VectorStore;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;

@Slf4j
public class AiSemanticCachingInvoker implements HttpInvoker {

    private static final String API_SEMANTIC_CACHING_INVOKER_ID = "api-semantic-caching-invoker";
    public static final String HEADERS = "headers";
    public static final String RESPONSE = "response";
    public static final String STATUS = "status";
    public static final String TOKENS = "tokens";

    /**
     * Context attributes whose numeric values are summed into the TOKENS metadata entry by
     * getTokens.
     */
    private static final String SENT_TOKEN = "llmproxy.usage.sent.token";

    private static final String RECEIVED_TOKEN = "llmproxy.usage.received.token";

    private final HttpInvoker delegateInvoker;
    private final VectorStore vectorStore;
    private final CacheResult cacheResult;
    private final TemplateEngine templateEngine;
    /**
     * Template expression evaluated to a Boolean after the delegate responds; only a true result
     * leads to a store.
     */
    private final String cacheCondition;

    public AiSemanticCachingInvoker(
        HttpInvoker defaultInvoker, VectorStore vectorStore,
        @NonNull CacheResult result, TemplateEngine templateEngine, String cacheCondition
    ) {

        this.delegateInvoker = defaultInvoker;
        this.vectorStore = vectorStore;
        this.cacheResult = result;
        this.templateEngine = templateEngine;
        this.cacheCondition = cacheCondition;
    }

    @Override
    public String getId() {
        return API_SEMANTIC_CACHING_INVOKER_ID;
    }

    @Override
    public Completable invoke(HttpExecutionContext ctx) {
        return switch (cacheResult) {
            // On a hit the delegate is never called, and only the entity component of the record
            // is read.
            case CacheResult.Hit(VectorEntity e, double ignored1, long ignored2) -> Completable.fromAction(() -> setCachedResponse(ctx, e));
            // andThen subscribes to cacheContext only after the delegate completes, so the
            // response status, headers and body are already set when they are read.
            case CacheResult.Miss(VectorEntity e) -> delegateInvoker.invoke(ctx).andThen(cacheContext(ctx, e));
        };
    }

    private void setCachedResponse(HttpExecutionContext ctx, VectorEntity entity) {
        // Metadata values are untyped, so these casts expect the shapes cacheContext stores: an
        // int status, a list-valued header map and a String body.
        ctx.response().status((int) entity.get(STATUS));
        ((Map<String, List<String>>)entity.get(HEADERS)).forEach((key, value) -> value.forEach(v -> ctx.response().headers().add(key, v)));
        ctx.response().body(Buffer.buffer((String) entity.get(RESPONSE)));
    }

    private CompletableSource cacheContext(HttpExecutionContext ctx, VectorEntity entity) {
        // An empty Maybe, meaning the condition was false, completes without hooking the body, so
        // nothing is cached. Headers and status are copied before the body arrives.
        return getRxCacheCondition(ctx.response()).flatMapCompletable(rsp -> {
            HttpHeaders httpHeaders = HttpHeaders.create(rsp.headers());
            int status = rsp.status();
            // doOnSuccess only observes the buffered body, so the client still receives it
            // unchanged while the cache entry is built from the same content.
            return rsp.onBody(body -> body.doOnSuccess(buffer -> cacheContext(ctx, httpHeaders, status, buffer, entity)));
        });
    }

    private Maybe<HttpResponse> getRxCacheCondition(HttpResponse response) {
        return templateEngine.eval(cacheCondition, Boolean.class)
                .flatMap(cacheConditionMet -> cacheConditionMet ? Maybe.just(response) : Maybe.empty());
    }

    private void cacheContext(HttpExecutionContext ctx, HttpHeaders httpHeaders, int status, Buffer buffer, VectorEntity entity) {
        // The miss entity's metadata is copied so its own map is not modified, and the four
        // response keys then overwrite any same-named entries.
        Map<String, Object> metadata = new HashMap<>(entity.metadata());
        metadata.putAll(Map.of(HEADERS, httpHeaders.toListValuesMap(), RESPONSE, buffer.toString(), STATUS, status, TOKENS, getTokens(ctx)));
        // A new random id is used for each store, and the text, vector and timestamp are reused
        // from the miss entity.
        VectorEntity vectorEntity = new VectorEntity(UUID.randomUUID().toString(), entity.text(), entity.vector(), metadata, entity.timestamp());
        vectorStore.add(vectorEntity)
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> log.debug("Element {} stored into the vector store", vectorEntity.id()))
                .onErrorResumeNext(error -> {
                    // A failed write only attaches a WRITE_CACHE_ERROR warning to the context and
                    // then completes, so the response is not affected.
                    ctx.warnWith(new ExecutionWarn("WRITE_CACHE_ERROR").cause(error).message("Element %s can't be stored into the vector store".formatted(vectorEntity.id())));
                    return Completable.complete();
                }).subscribe();
    }

    /**
     * For example, a sent value of 120 and a received value of 80 give 200; a missing or
     * non-Number attribute counts as 0.
     */
    private long getTokens(HttpExecutionContext ctx) {
        return Stream.of(SENT_TOKEN, RECEIVED_TOKEN).mapToLong(attr -> {
            Object value = ctx.getAttribute(attr);
            return value instanceof Number l ? l.longValue() : 0;
        }).sum();
    }
}
