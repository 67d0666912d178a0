/*
 * Immutable description of one thing to authorize: an ACL operation on a resource type, with an
 * optional resource name. The two factories differ only in whether a name is required. The
 * constructor rejects a null operation or type and the ANY operation, so every Action names one
 * concrete operation.
 */
package com.mineza.policy.kafka.acl.authorizer;

import java.util.Objects;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.resource.ResourceType;

public final class Action {

    private final AclOperation aclOperation;
    private final ResourceType resourceType;
    private final String resourceName;

    public static Action create(AclOperation aclOperation, ResourceType resourceType, String resourceName) {
        Objects.requireNonNull(resourceName, "resourceName can't be null");
        Objects.requireNonNull(resourceType, "resourceType can't be null");
        return new Action(aclOperation, resourceType, resourceName);
    }

    public static Action create(AclOperation aclOperation, ResourceType resourceType) {
        Objects.requireNonNull(resourceType, "resourceType can't be null");
        // The name is left null, so this Action carries only the operation and the resource type.
        return new Action(aclOperation, resourceType, null);
    }

    Action(AclOperation aclOperation, ResourceType resourceType, String resourceName) {
        Objects.requireNonNull(aclOperation, "aclOperation can't be null");
        Objects.requireNonNull(resourceType, "resourceType can't be null");
        // ANY is a wildcard used when filtering ACLs, not an operation a request performs, so it
        // is refused here.
        if (aclOperation == AclOperation.ANY) {
            throw new IllegalArgumentException("aclOperation can't be ANY");
        }
        this.aclOperation = aclOperation;
        this.resourceType = resourceType;
        this.resourceName = resourceName;
    }

    public AclOperation aclOperation() {
        return aclOperation;
    }

    public ResourceType resourceType() {
        return resourceType;
    }

    public String resourceName() {
        return resourceName;
    }
}
