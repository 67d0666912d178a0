/*
 * Exercises the semantic caching policy against an in-memory vector store and a word embedding
 * model registered as "store" and "model". Each call builds a fresh context over the shared
 * resources, runs onRequest, and then runs whichever invoker the policy left in the "invoker"
 * attribute. A miss therefore reaches the Backend stub, and a hit is answered from the store. The
 * store is an instance field, so one call's entries are visible to later calls in the same test,
 * and the hit and metadata tests prime the cache this way.
 */
package com.mineza.policy.ai.semantic.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.ai.semantic.caching.configuration.AiSemanticCachingPolicyConfiguration;
import com.mineza.policy.ai.semantic.caching.configuration.Parameter;
import com.mineza.stubs.http.HttpContext;
import com.mineza.stubs.resource.InMemoryVectorStore;
import com.mineza.stubs.resource.WordEmbeddingModel;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.gravitee.resource.ai.vector.store.api.VectorEntity;
import io.gravitee.resource.ai.vector.store.api.VectorResult;
import io.gravitee.resource.api.ResourceManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AiSemanticCachingPolicyTest {
    private static final String PROMPT = "What is the capital of France?";

    private final InMemoryVectorStore store = new InMemoryVectorStore(0.9f);
    /**
     * These names must match modelName and vectorStoreName in the configuration; the failure test
     * passes "unknown-model" so that no model is found under that name.
     */
    private final ResourceManager resources = new ResourceManager().register("model", new WordEmbeddingModel()).register("store", store);

    @BeforeAll
    static void runIoWorkInline() {
        // Replaces the IO scheduler with trampoline so work the policy schedules there runs on the
        // calling thread, and blockingAwait returns only after lookup and storage have finished.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @AfterAll
    static void resetSchedulers() {
        // Restores RxJava's default schedulers so the inline handler does not leak into other test
        // classes.
        RxJavaPlugins.reset();
    }

    private static AiSemanticCachingPolicy policy(String modelName, Parameter... parameters) {
        return new AiSemanticCachingPolicy(
            AiSemanticCachingPolicyConfiguration.builder().modelName(modelName).vectorStoreName("store").parameters(List.of(parameters)).build()
        );
    }

    /**
     * Runs the request as the gateway does: the policy, then whatever invoker it left.
     */
    private Backend call(AiSemanticCachingPolicy policy, String prompt, int backendStatus) {
        HttpContext ctx = new HttpContext(resources);
        ctx.request().body(Buffer.buffer(prompt));
        Backend backend = new Backend(ctx, backendStatus);
        ctx.setInternalAttribute("invoker", backend);
        // Completable.defer reads the invoker attribute only after onRequest completes; reading it
        // eagerly would capture the Backend set above and call it even on a hit, where zero
        // backend calls are expected.
        policy.onRequest(ctx).andThen(Completable.defer(() -> ctx.<HttpInvoker>getInternalAttribute("invoker").invoke(ctx))).blockingAwait();
        return backend;
    }

    private static Map<String, Object> metrics(HttpContext ctx) {
        // Collectors.toMap throws if two metrics share a name, so a metric recorded twice fails
        // the test instead of being silently merged.
        return ctx.metrics().additionalMetrics().values().stream().collect(java.util.stream.Collectors.toMap(AdditionalMetric::name, metric -> switch (metric) {
            case AdditionalMetric.LongMetric m -> m.value();
            case AdditionalMetric.DoubleMetric m -> m.value();
        }));
    }

    @Test
    void aMissCallsTheBackendAndStoresItsAnswer() {
        Backend backend = call(policy("model"), PROMPT, 200);

        assertEquals(1, backend.calls);
        assertEquals(Map.of("long_semantic-caching_cache-miss", 1L), metrics(backend.ctx));
        VectorEntity stored = store.entities().getFirst();
        assertEquals(PROMPT, stored.text());
        assertEquals(200, stored.get("status"));
        assertEquals("Answer to: " + PROMPT, stored.get("response"));
        assertEquals(Map.of("X-Backend", List.of("llm")), stored.get("headers"));
        // 10 is the 4 sent plus the 6 received tokens the Backend reports, one given as a Long and
        // the other as an Integer, and stored as a single Long.
        assertEquals(10L, stored.get("tokens"));
    }

    @Test
    void aHitAnswersFromTheStoreWithoutTheBackend() {
        AiSemanticCachingPolicy policy = policy("model");
        // Primes the store with a 201 answer so that the second, identical prompt finds it.
        call(policy, PROMPT, 201);

        Backend backend = call(policy, PROMPT, 201);

        assertEquals(0, backend.calls);
        assertEquals(201, backend.ctx.response().status());
        assertEquals(Map.of("X-Backend", List.of("llm")), backend.ctx.response().headers().toListValuesMap());
        assertEquals("Answer to: " + PROMPT, backend.ctx.response().body().blockingGet().toString());
        Map<String, Object> metrics = metrics(backend.ctx);
        assertEquals(1L, metrics.get("long_semantic-caching_cache-hit"));
        // The prompt equals the stored text, so the hit score is 1.0; tokens saved is the 10
        // stored on the priming call.
        assertEquals(1.0, (double) metrics.get("double_semantic-caching_cache-hit-score"), 1e-6);
        assertEquals(10L, metrics.get("long_semantic-caching_cache-hit-tokens-saved"));
        // An unrelated prompt does not match the stored entry and reaches the backend once.
        assertEquals(1, call(policy, "How do I bake sourdough bread?", 200).calls);
    }

    @Test
    void parametersBecomeMetadataEncodedOnRequestAndLastOfAKeyWins() {
        // Both "plan" parameters share a key, so the second, written as the expression {'pro'},
        // replaces the first and is evaluated to pro; "user" has its flag set and is stored
        // encoded rather than as alice.
        call(policy("model", new Parameter("plan", "free", false), new Parameter("plan", "{'pro'}", false), new Parameter("user", "alice", true)), PROMPT, 200);

        VectorEntity stored = store.entities().getFirst();
        assertEquals("pro", stored.get("plan"));
        String user = (String) stored.get("user");
        assertEquals(22, user.length());
        assertNotEquals("alice", user);
        // The same prompt with a different user value misses, so stored metadata limits which
        // entries a lookup can match.
        assertEquals(1, call(policy("model", new Parameter("user", "bob", true)), PROMPT, 200).calls);
    }

    @Test
    void aFailingLookupWarnsAndLetsTheBackendAnswer() {
        // No model is registered under this name, so the lookup fails; the request still succeeds
        // with a warning, and nothing is stored.
        Backend backend = call(policy("unknown-model"), PROMPT, 200);

        assertEquals(1, backend.calls);
        assertEquals("SEMANTIC_CACHE_FAIL", backend.ctx.warnings().getFirst().key());
        assertEquals("Answer to: " + PROMPT, backend.ctx.response().body().blockingGet().toString());
        assertTrue(store.entities().isEmpty());
    }

    @Test
    void anAnswerFailingTheCacheConditionIsNotStored() {
        call(policy("model"), PROMPT, 500);

        assertTrue(store.entities().isEmpty());
    }

    @Test
    void aMatchWithoutIdIsAMiss() {
        VectorEntity unsaved = new VectorEntity(PROMPT, new float[] { 1f }, Map.of());

        // An entity built without an id is a miss even at score 1; the same text given the id "id"
        // yields a result other than Miss.
        assertInstanceOf(CacheResult.Miss.class, CacheResult.hit(new VectorResult(unsaved, 1f)));
        assertFalse(CacheResult.hit(new VectorResult(new VectorEntity("id", PROMPT, new float[] { 1f }, Map.of(), 0), 1f)) instanceof CacheResult.Miss);
    }

    /**
     * The LLM behind the gateway: answers with the prompt, and reports the tokens sent and
     * received (4 and 6 here, whatever the words).
     */
    private static final class Backend implements HttpInvoker {
        /**
         * invoke ignores its argument and writes into this context, the one the call helper built
         * and the test inspects.
         */
        private final HttpContext ctx;
        private final int status;
        private int calls;

        private Backend(HttpContext ctx, int status) {
            this.ctx = ctx;
            this.status = status;
        }

        @Override
        public String getId() {
            return "backend";
        }

        @Override
        public Completable invoke(HttpExecutionContext ignored) {
            return Completable.fromRunnable(() -> {
                calls++;
                ctx.response().status(status);
                ctx.response().headers().add("X-Backend", "llm");
                ctx.response().body(Buffer.buffer("Answer to: " + ctx.request().body().blockingGet()));
                ctx.setAttribute("llmproxy.usage.sent.token", 4L);
                // The received count is an Integer while the sent count is a Long, so the policy's
                // token sum has to accept both numeric types.
                ctx.setAttribute("llmproxy.usage.received.token", 6);
            });
        }
    }
}
