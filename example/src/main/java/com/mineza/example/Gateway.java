/*
 * Runs one of four policies from the command line: main picks the policy by its first argument,
 * reads that policy's JSON configuration from the file in the second, and passes standard input to
 * a loop written for that policy. Each loop registers in-memory resources under the fixed names
 * below, builds the policy once, and then, for every non-blank line, builds a fresh context, runs
 * the chain to completion on the calling thread and prints the outcome. The HTTP loops share run
 * for handling errors and printResponse for output. The Kafka loop keeps one connection for every
 * line, so topic ids learned from one answer still hold for the lines after it.
 */
package com.mineza.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.ai.semantic.caching.AiSemanticCachingPolicy;
import com.mineza.policy.ai.semantic.caching.configuration.AiSemanticCachingPolicyConfiguration;
import com.mineza.policy.data.cache.DataCachePolicy;
import com.mineza.policy.data.cache.configuration.DataCachePolicyConfiguration;
import com.mineza.policy.kafka.acl.KafkaAclPolicy;
import com.mineza.policy.kafka.acl.configuration.KafkaAclPolicyConfiguration;
import com.mineza.policy.kafka.acl.requests.strategy.MetadataAuthorizeStrategy;
import com.mineza.policy.pii_filtering.PiiFilteringPolicy;
import com.mineza.policy.pii_filtering.configuration.PiiFilteringPolicyConfiguration;
import com.mineza.stubs.http.HttpContext;
import com.mineza.stubs.kafka.KafkaConnection;
import com.mineza.stubs.kafka.KafkaContext;
import com.mineza.stubs.resource.InMemoryCacheResource;
import com.mineza.stubs.resource.InMemoryVectorStore;
import com.mineza.stubs.resource.PatternTokenClassifier;
import com.mineza.stubs.resource.WordEmbeddingModel;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.gravitee.resource.api.ResourceManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Does the gateway's part for one policy: reads the policy's configuration, hands it the
 * resources it names, runs each request read from standard input (one a line) through it, and
 * prints what the gateway would hand on.
 */
public class Gateway {
    /**
     * The names under which the resources are registered; a policy configuration has to refer to
     * its resources by exactly these strings.
     */
    public static final String CACHE = "cache";
    public static final String EMBEDDING_MODEL = "embedding-model";
    public static final String VECTOR_STORE = "vector-store";
    public static final String PII_CLASSIFIER = "pii-classifier";

    /**
     * One Jackson mapper reads the policy configurations as well as the Kafka messages written as
     * JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        // A wrong number of arguments exits with status 2 before anything is read.
        if (args.length != 2) {
            System.err.println("usage: java -jar example.jar data-cache|ai-semantic-caching|kafka-acl|pii-filtering <config.json> < requests");
            System.exit(2);
        }
        // Work the policies move to the io scheduler, such as a store's write, is done before the
        // next line is read.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        File config = new File(args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // An unreadable configuration file or JSON that does not fit the configuration class
        // throws out of main.
        switch (args[0]) {
            case "data-cache" -> dataCache(MAPPER.readValue(config, DataCachePolicyConfiguration.class), in);
            case "ai-semantic-caching" -> aiSemanticCaching(MAPPER.readValue(config, AiSemanticCachingPolicyConfiguration.class), in);
            case "kafka-acl" -> kafkaAcl(MAPPER.readValue(config, KafkaAclPolicyConfiguration.class), in);
            case "pii-filtering" -> piiFiltering(MAPPER.readValue(config, PiiFilteringPolicyConfiguration.class), in);
            default -> {
                System.err.println("unknown policy: " + args[0]);
                System.exit(2);
            }
        }
    }

    /**
     * Each line: the request's attributes, as name=value separated by spaces.
     */
    static void dataCache(DataCachePolicyConfiguration config, BufferedReader in) throws IOException {
        // One cache resource is registered once, so every line is served by the same instance.
        ResourceManager resources = new ResourceManager().register(CACHE, new InMemoryCacheResource());
        DataCachePolicy policy = new DataCachePolicy(config);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            HttpContext ctx = new HttpContext(resources);
            // Each pair is split at its first '=', so "key=a=b" sets key to "a=b". A pair without
            // '=' makes indexOf return -1, and substring(0, -1) then throws outside run, which
            // ends the program.
            for (String pair : line.trim().split("\\s+")) {
                int eq = pair.indexOf('=');
                ctx.setAttribute(pair.substring(0, eq), pair.substring(eq + 1));
            }
            if (run(policy.onRequest(ctx))) {
                // Prints the attributes sorted by name, and only when the chain completed without
                // interruption.
                System.out.println("attributes: " + new TreeMap<>(ctx.attributes()));
            }
        }
    }

    /**
     * Each line: the request body, the prompt sent to the LLM behind the gateway.
     */
    static void aiSemanticCaching(AiSemanticCachingPolicyConfiguration config, BufferedReader in) throws IOException {
        ResourceManager resources = new ResourceManager()
            .register(EMBEDDING_MODEL, new WordEmbeddingModel())
            .register(VECTOR_STORE, new InMemoryVectorStore(0.9f));
        AiSemanticCachingPolicy policy = new AiSemanticCachingPolicy(config);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            HttpContext ctx = new HttpContext(resources);
            ctx.request().body(Buffer.buffer(line));
            LlmBackend backend = new LlmBackend(ctx, new AtomicBoolean());
            // The backend is stored as the "invoker" attribute and fetched again only inside
            // defer, after onRequest has completed, so whichever invoker the policy has left there
            // is the one that runs; "backend called" shows whether this backend was reached.
            ctx.setInternalAttribute("invoker", backend);
            if (run(policy.onRequest(ctx).andThen(Completable.defer(() -> ctx.<HttpInvoker>getInternalAttribute("invoker").invoke(ctx))))) {
                System.out.println("backend called: " + backend.called().get());
                printResponse(ctx);
            }
        }
    }

    /**
     * Each line: API_KEY VERSION REQUEST_JSON [RESPONSE_JSON], the JSON in kafka-clients' own
     * form for that message; the response, when given, is the broker's answer.
     */
    static void kafkaAcl(KafkaAclPolicyConfiguration config, BufferedReader in) throws Exception {
        // One connection is used for all lines, carrying the host, port and broker id that the
        // metadata strategy reads.
        KafkaConnection connection = new KafkaConnection();
        connection.setInternalAttribute(MetadataAuthorizeStrategy.ATTR_KAFKA_HOST, "localhost");
        connection.setInternalAttribute(MetadataAuthorizeStrategy.ATTR_KAFKA_PORT, 9092);
        connection.setInternalAttribute(MetadataAuthorizeStrategy.ATTR_KAFKA_BROKER_ID, 0);
        KafkaAclPolicy policy = new KafkaAclPolicy(config);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            // A limit of 3 keeps any spaces inside the JSON. The JSON part is read as a sequence
            // of values: the first is the request and an optional second is the broker's answer,
            // for example "METADATA 12 {request} {response}". An unknown API name makes
            // ApiKeys.valueOf throw outside the try, which ends the program.
            String[] parts = line.trim().split("\\s+", 3);
            ApiKeys apiKey = ApiKeys.valueOf(parts[0]);
            short version = Short.parseShort(parts[1]);
            MappingIterator<JsonNode> messages = MAPPER.readerFor(JsonNode.class).readValues(parts[2]);
            ApiMessage requestData = readMessage(apiKey, "Request", messages.next(), version);
            // Serializing and parsing back gives the AbstractRequest subclass for this API key
            // that the policy works on.
            AbstractRequest request = AbstractRequest.parseRequest(apiKey, version, MessageUtil.toByteBuffer(requestData, version)).request;
            KafkaContext ctx = new KafkaContext(connection, null, request);
            try {
                policy.onRequest(ctx).blockingAwait();
                // The request's data is printed after onRequest, so it shows any change the policy
                // made before forwarding.
                System.out.println("forwarded: " + writeMessage(apiKey, "Request", request.data(), version));
                if (messages.hasNext()) {
                    ApiMessage answer = readMessage(apiKey, "Response", messages.next(), version);
                    // The gateway learns topic ids from the broker's metadata answers; older
                    // versions answer with the zero id.
                    if (answer instanceof MetadataResponseData metadata) {
                        metadata
                            .topics()
                            .stream()
                            .filter(topic -> !Uuid.ZERO_UUID.equals(topic.topicId()))
                            .forEach(topic -> connection.topicIdentityRegistry().register(topic.topicId(), topic.name()));
                    }
                    // The answer goes through ctx.respond so that the policy's response handling
                    // applies, and what is printed comes from the context's response, not from the
                    // parsed answer.
                    ctx.respond(AbstractResponse.parseResponse(apiKey, MessageUtil.toByteBuffer(answer, version), version)).blockingAwait();
                    System.out.println("response: " + writeMessage(apiKey, "Response", ctx.response().<AbstractResponse>delegate().data(), version));
                }
            } catch (KafkaContext.Interrupted e) {
                // A refusal carries either errors or a full response; the errors are printed when
                // present, otherwise the response as JSON.
                System.out.println("refused: " + (e.errors() != null ? e.errors() : writeMessage(apiKey, "Response", e.response().data(), version)));
            } catch (RuntimeException e) {
                // Any other runtime failure is printed for this line only, and the loop carries on
                // with the next line.
                System.out.println("failed: " + e);
            }
        }
    }

    /**
     * Each line: the request body, optionally followed by a tab and the backend's answer; without
     * one, an echo backend answers with the body as it was forwarded.
     */
    static void piiFiltering(PiiFilteringPolicyConfiguration config, BufferedReader in) throws IOException {
        ResourceManager resources = new ResourceManager().register(PII_CLASSIFIER, new PatternTokenClassifier());
        PiiFilteringPolicy policy = new PiiFilteringPolicy(config);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            // Splits only at the first tab, so any further tabs stay in the backend's answer.
            String[] parts = line.split("\t", 2);
            HttpContext ctx = new HttpContext(resources);
            ctx.request().body(Buffer.buffer(parts[0]));
            // The body is set only when the Completable runs, after onRequest, so the echo repeats
            // the body as the policy rewrote it, or an empty buffer when there is none.
            Completable backend = Completable.fromRunnable(() ->
                ctx.response().body(parts.length > 1 ? Buffer.buffer(parts[1]) : ctx.request().body().blockingGet(Buffer.buffer("")))
            );
            if (run(policy.onRequest(ctx))) {
                System.out.println("request: " + ctx.request().body().blockingGet() + " (content-length " + ctx.request().contentLength() + ")");
                // The backend runs before the response actions so that they see its body; nothing
                // is printed for the response if either step fails.
                if (run(backend.andThen(ctx.runResponseActions()))) {
                    printResponse(ctx);
                }
            }
        }
    }

    /**
     * Runs a request's chain; a policy's interruption is what the client gets, and is printed. Any
     * other error fails this request only, as the gateway answers it with a 500 and goes on.
     */
    private static boolean run(Completable chain) {
        try {
            chain.blockingAwait();
            return true;
        } catch (HttpContext.Interrupted e) {
            ExecutionFailure failure = e.failure();
            System.out.println("interrupted: " + failure.statusCode() + " " + failure.key() + " " + failure.contentType() + " " + failure.message());
            return false;
        } catch (RuntimeException e) {
            System.out.println("failed: " + e);
            return false;
        }
    }

    /**
     * Each metric is printed by name and value, and every warning is printed on its own line.
     */
    private static void printResponse(HttpContext ctx) {
        System.out.println("status: " + ctx.response().status());
        System.out.println("headers: " + ctx.response().headers());
        System.out.println("response: " + ctx.response().body().blockingGet() + " (content-length " + ctx.response().contentLength() + ")");
        // The switch has no default case, so it compiles only because these two cases cover every
        // AdditionalMetric.
        System.out.println("metrics: " + ctx.metrics().additionalMetrics().values().stream().map(metric -> metric.name() + "=" + switch (metric) {
            case AdditionalMetric.LongMetric m -> String.valueOf(m.value());
            case AdditionalMetric.DoubleMetric m -> String.valueOf(m.value());
        }).collect(Collectors.joining(", ", "{", "}")));
        ctx.warnings().forEach(warn -> System.out.println("warning: " + warn.key() + " " + warn.message()));
    }

    /**
     * Looks up the generated converter by name and calls its static read: for METADATA and
     * "Request" this is MetadataRequestDataJsonConverter.read(json, version).
     */
    private static ApiMessage readMessage(ApiKeys apiKey, String kind, JsonNode json, short version) throws Exception {
        return (ApiMessage) jsonConverter(apiKey, kind).getMethod("read", JsonNode.class, short.class).invoke(null, json, version);
    }

    private static JsonNode writeMessage(ApiKeys apiKey, String kind, ApiMessage data, short version) throws Exception {
        // write is looked up with the data's concrete class as its parameter type, which must
        // match the signature of the generated converter.
        return (JsonNode) jsonConverter(apiKey, kind).getMethod("write", data.getClass(), short.class).invoke(null, data, version);
    }

    private static Class<?> jsonConverter(ApiKeys apiKey, String kind) throws ClassNotFoundException {
        return Class.forName("org.apache.kafka.common.message." + apiKey.messageType.name + kind + "DataJsonConverter");
    }

    /**
     * Stand-in for the LLM behind the gateway: answers 200 with a body made from the prompt, and
     * reports the tokens sent and received, counted as words, as an LLM proxy would.
     */
    record LlmBackend(HttpContext ctx, AtomicBoolean called) implements HttpInvoker {
        @Override
        public String getId() {
            return "llm-backend";
        }

        @Override
        public Completable invoke(HttpExecutionContext ignored) {
            return Completable.fromRunnable(() -> {
                called.set(true);
                // An absent body counts as the empty prompt.
                String prompt = ctx.request().body().map(Buffer::toString).blockingGet("");
                String answer = "Answer to: " + prompt;
                ctx.response().status(200);
                ctx.response().headers().add("Content-Type", "text/plain");
                ctx.response().body(Buffer.buffer(answer));
                // Tokens are counted as whitespace-separated words: the prompt "what is kafka"
                // counts 3 sent, and "Answer to: what is kafka" counts 5 received. An empty prompt
                // still counts 1, because splitting "" gives one element.
                ctx.setAttribute("llmproxy.usage.sent.token", (long) prompt.split("\\s+").length);
                ctx.setAttribute("llmproxy.usage.received.token", (long) answer.split("\\s+").length);
            });
        }
    }
}
