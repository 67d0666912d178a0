// Stand-in for a vector store resource the gateway hands in: keeps entities in memory and finds
// those whose metadata hold each entry of the query's metadata and whose cosine similarity to the
// query reaches the store's threshold, best first.
package com.mineza.stubs.resource;

import io.gravitee.resource.ai.vector.store.api.AiVectorStoreResource;
import io.gravitee.resource.ai.vector.store.api.VectorEntity;
import io.gravitee.resource.ai.vector.store.api.VectorResult;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryVectorStore implements AiVectorStoreResource {
    private final List<VectorEntity> entities = new CopyOnWriteArrayList<>();
    private final float threshold;

    public InMemoryVectorStore(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public Flowable<VectorResult> findRelevant(VectorEntity query) {
        return Flowable.defer(() -> Flowable.fromIterable(entities
            .stream()
            .filter(entity -> entity.metadata().entrySet().containsAll(query.metadata().entrySet()))
            .map(entity -> new VectorResult(entity, cosine(query.vector(), entity.vector())))
            .filter(result -> result.score() >= threshold)
            .sorted(Comparator.comparingDouble(VectorResult::score).reversed())
            .toList()));
    }

    @Override
    public Completable add(VectorEntity entity) {
        return Completable.fromRunnable(() -> entities.add(entity));
    }

    public List<VectorEntity> entities() {
        return entities;
    }

    private static float cosine(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : (float) (dot / Math.sqrt(normA * normB));
    }
}
