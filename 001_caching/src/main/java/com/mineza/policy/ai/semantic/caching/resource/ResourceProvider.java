/*
 * Looks up the two resources the semantic caching policy needs by the names held in its
 * configuration, through the execution context's ResourceManager component. Each call performs a
 * fresh lookup, and the record itself keeps no state besides the configuration.
 */
package com.mineza.policy.ai.semantic.caching.resource;

import com.mineza.policy.ai.semantic.caching.configuration.AiSemanticCachingPolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.resource.ai.vector.store.api.AiVectorStoreResource;
import io.gravitee.resource.ai.vector.store.api.VectorStore;
import io.gravitee.resource.ai_model.api.AiTextModelResource;
import io.gravitee.resource.ai_model.api.result.EmbeddingResult;
import io.gravitee.resource.api.ResourceManager;

public record ResourceProvider(AiSemanticCachingPolicyConfiguration configuration) {

    /**
     * The raw AiTextModelResource class is passed, so the generic return type carrying
     * EmbeddingResult is not checked at this point.
     */
    public AiTextModelResource<?, ?, EmbeddingResult> aiTextEmbeddingModel(HttpPlainExecutionContext ctx) {
        return ctx.getComponent(ResourceManager.class)
                .getResource(configuration.getModelName(), AiTextModelResource.class);
    }

    /**
     * The resource is requested as an AiVectorStoreResource but returned as VectorStore, so
     * callers see only the store interface.
     */
    public VectorStore vectorStore(HttpPlainExecutionContext ctx) {
        return ctx.getComponent(ResourceManager.class).getResource(configuration.getVectorStoreName(), AiVectorStoreResource.class);
    }
}
