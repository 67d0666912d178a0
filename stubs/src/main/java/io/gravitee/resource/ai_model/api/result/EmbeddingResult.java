// Stand-in for the gateway's API: the vector an embedding model gives for a text.
package io.gravitee.resource.ai_model.api.result;

public record EmbeddingResult(float[] embeddings) {}
