/*
 * Checked exception that carries the outcome of a failed ACL check: a Kafka error code, a
 * ready-made error response, or both when built through the three-argument factory. The create
 * factories build a message that names the denied resource. KafkaAclPolicy logs that message
 * before interrupting the request with the response or the code.
 */
package com.mineza.policy.kafka.acl.authorizer;

import java.util.List;

import lombok.Getter;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;

@Getter
public class AclException extends Exception {

    private static final long serialVersionUID = -3586206798076491281L;

    private final Errors errors;
    /**
     * Not final because the three-argument create sets it after construction; transient, so it is
     * skipped when the exception is serialized.
     */
    private transient AbstractResponse errorResponse;

    public static AclException create(Errors errors, String targetResource) {
        return new AclException(errors, buildMessage(errors, targetResource));
    }

    public static AclException create(Errors errors, List<String> targetResources) {
        // Names are joined with ", ", so ["a", "b"] with TOPIC_AUTHORIZATION_FAILED gives the
        // error's message followed by " [topic: a, b]".
        return create(errors, String.join(", ", targetResources));
    }

    public static AclException create(Errors errors, List<String> targetResources, AbstractResponse errorResponse) {
        AclException aclException = create(errors, targetResources);
        aclException.errorResponse = errorResponse;
        return aclException;
    }

    public AclException(Errors errors) {
        super(errors.exception());
        this.errors = errors;
        this.errorResponse = null;
    }

    public AclException(Errors errors, String message) {
        super(message, errors.exception());
        this.errors = errors;
        this.errorResponse = null;
    }

    /**
     * Leaves errors null, so callers must check getErrorResponse before falling back to getErrors,
     * as KafkaAclPolicy does.
     */
    public AclException(AbstractResponse errorResponse, String message) {
        super(message);
        this.errorResponse = errorResponse;
        this.errors = null;
    }

    private static String buildMessage(Errors errors, String targetResource) {
        return switch (errors) {
            case TOPIC_AUTHORIZATION_FAILED -> errors.message() + " [topic: " + targetResource + "]";
            case GROUP_AUTHORIZATION_FAILED -> errors.message() + " [group: " + targetResource + "]";
            case TRANSACTIONAL_ID_AUTHORIZATION_FAILED -> errors.message() + " [transactionalId: " + targetResource + "]";
            case FETCH_SESSION_ID_NOT_FOUND -> errors.message() + " [sessionId: " + targetResource + "]";
            // Any other error code gets only its default message, without the resource appended.
            default -> errors.message();
        };
    }
}
