// Stand-in for the gateway's API: a Kafka request or response, holding the kafka-clients object.
package io.gravitee.gateway.reactive.api.context.kafka;

public class KafkaMessage {
    private Object delegate;
    private boolean changed;

    public KafkaMessage(Object delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public <T> T delegate() {
        return (T) delegate;
    }

    public void delegate(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Tells the gateway the message was changed, so it is written anew before being handed on.
     */
    public void notifyChange() {
        changed = true;
    }

    public boolean changed() {
        return changed;
    }
}
