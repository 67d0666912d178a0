// Stand-in for the gateway's API: a stored entity found relevant, with its similarity score.
package io.gravitee.resource.ai.vector.store.api;

public record VectorResult(VectorEntity entity, float score) {}
