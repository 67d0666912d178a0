// Stand-in for the gateway's API: an AI model handed in as a resource, R being its result type.
package io.gravitee.resource.ai_model.api;

import io.gravitee.resource.ai_model.api.model.PromptInput;
import io.reactivex.rxjava3.core.Single;

public interface AiTextModelResource<C, M, R> {
    Single<R> invokeModel(PromptInput input);
}
