// Stand-in for the gateway's API: a vector store handed in as a resource.
package io.gravitee.resource.ai.vector.store.api;

public interface AiVectorStoreResource extends VectorStore {}
