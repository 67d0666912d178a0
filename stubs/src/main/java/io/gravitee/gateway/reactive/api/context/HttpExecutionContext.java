// Stand-in for the gateway's API: the older HTTP execution context handed to a Policy.
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.reactivex.rxjava3.core.Completable;

public interface HttpExecutionContext {
    TemplateEngine getTemplateEngine();

    /**
     * Ends the request: the returned Completable fails, and the gateway answers with the failure.
     */
    Completable interruptWith(ExecutionFailure failure);

    <T> T getComponent(Class<T> componentClass);

    <T> T getAttribute(String name);

    void setAttribute(String name, Object value);
}
