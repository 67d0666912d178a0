// Stand-in for the gateway's API: a store of texts by their vectors.
package io.gravitee.resource.ai.vector.store.api;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

public interface VectorStore {
    /**
     * The stored entities relevant to the query's vector, best first.
     */
    Flowable<VectorResult> findRelevant(VectorEntity query);

    Completable add(VectorEntity entity);
}
