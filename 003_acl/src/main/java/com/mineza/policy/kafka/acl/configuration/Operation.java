/*
 * Lists the Kafka resource-type and operation pairs a policy resource may grant, each tied to
 * Kafka's own ResourceType and AclOperation. isApplicableTo decides whether a configured operation
 * covers a requested Action. It accepts an exact match or the single operation implied through
 * getImplicitOperation and searchBy. The static getAuthorizedOperations helpers work in the other
 * direction. For a Kafka resource type, they ask Authorizer about every supported operation
 * against the configured authorizations and pack the granted ones into Kafka's 32-bit operation
 * bit field.
 */
package com.mineza.policy.kafka.acl.configuration;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.authorizer.Authorizer;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.annotations.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.utils.Utils;

public enum Operation {

    CLUSTER_ALTER(ResourceType.CLUSTER, AclOperation.ALTER),
    CLUSTER_ALTER_CONFIGS(ResourceType.CLUSTER, AclOperation.ALTER_CONFIGS),
    CLUSTER_CLUSTER_ACTION(ResourceType.CLUSTER, AclOperation.CLUSTER_ACTION),
    CLUSTER_CREATE(ResourceType.CLUSTER, AclOperation.CREATE),
    CLUSTER_DESCRIBE(ResourceType.CLUSTER, AclOperation.DESCRIBE),
    CLUSTER_DESCRIBE_CONFIGS(ResourceType.CLUSTER, AclOperation.DESCRIBE_CONFIGS),
    CLUSTER_IDEMPOTENT_WRITE(ResourceType.CLUSTER, AclOperation.IDEMPOTENT_WRITE),
    TOPIC_ALTER(ResourceType.TOPIC, AclOperation.ALTER),
    TOPIC_ALTER_CONFIGS(ResourceType.TOPIC, AclOperation.ALTER_CONFIGS),
    TOPIC_CREATE(ResourceType.TOPIC, AclOperation.CREATE),
    TOPIC_DELETE(ResourceType.TOPIC, AclOperation.DELETE),
    TOPIC_DESCRIBE(ResourceType.TOPIC, AclOperation.DESCRIBE),
    TOPIC_DESCRIBE_CONFIGS(ResourceType.TOPIC, AclOperation.DESCRIBE_CONFIGS),
    TOPIC_READ(ResourceType.TOPIC, AclOperation.READ),
    TOPIC_WRITE(ResourceType.TOPIC, AclOperation.WRITE),
    GROUP_DELETE(ResourceType.GROUP, AclOperation.DELETE),
    GROUP_DESCRIBE(ResourceType.GROUP, AclOperation.DESCRIBE),
    GROUP_READ(ResourceType.GROUP, AclOperation.READ),
    TRANSACTIONAL_ID_DESCRIBE(ResourceType.TRANSACTIONAL_ID, AclOperation.DESCRIBE),
    TRANSACTIONAL_ID_WRITE(ResourceType.TRANSACTIONAL_ID, AclOperation.WRITE);

    private final ResourceType resourceType;

    private final AclOperation aclOperation;

    private final org.apache.kafka.common.resource.ResourceType kafkaResourceType;

    /**
     * Returns the AclOperations declared for a Kafka resource type, in declaration order. For
     * example, TOPIC yields eight, from ALTER through WRITE, while DELEGATION_TOKEN, which has no
     * constant here, yields an empty list.
     */
    public static List<AclOperation> getSupportedAclOperations(org.apache.kafka.common.resource.ResourceType resourceType) {
        return Arrays
            .stream(Operation.values())
            .filter(operation -> operation.kafkaResourceType == resourceType)
            .map(Operation::aclOperation)
            .toList();
    }

    /**
     * Each supported operation that Authorizer accepts sets bit n of the result, where n is its
     * AclOperation code. For example, if only TOPIC READ (code 3) and DESCRIBE (code 8) pass, the
     * field is 8 + 256 = 264; if nothing is granted, the result is 0.
     */
    public static int getAuthorizedOperations(
        KafkaExecutionContext ctx,
        List<Authorization> authorizations,
        org.apache.kafka.common.resource.ResourceType resourceType,
        @Nullable String resourceName
    ) {
        List<AclOperation> supportedOps = getSupportedAclOperations(resourceType);
        List<AclOperation> authorizedOps = supportedOps
            .stream()
            .filter(op -> {
                // Without a resource name, the Action carries only type and operation, and the
                // check goes to the Authorizer's type-and-operation variant.
                if (resourceName == null) {
                    return Authorizer.isAuthorizedByResourceTypeAndOperation(authorizations, Action.create(op, resourceType), ctx);
                } else {
                    return Authorizer.isAuthorized(authorizations, Action.create(op, resourceType, resourceName), ctx);
                }
            })
            .toList();
        Set<Byte> operationCodes = authorizedOps.stream().map(AclOperation::code).collect(Collectors.toSet());
        return Utils.to32BitField(operationCodes);
    }

    public static int getAuthorizedOperations(
        KafkaExecutionContext ctx,
        List<Authorization> authorizations,
        org.apache.kafka.common.resource.ResourceType resourceType
    ) {
        return getAuthorizedOperations(ctx, authorizations, resourceType, null);
    }

    /**
     * Linear scan for the constant that has both the given resource type and the given ACL
     * operation; returns null when no constant pairs them.
     */
    private static Operation searchBy(ResourceType resourceType, AclOperation aclOperation) {
        return Arrays
            .stream(Operation.values())
            .filter(operation -> operation.resourceType == resourceType && operation.aclOperation == aclOperation)
            .findFirst()
            .orElse(null);
    }

    /**
     * Maps an operation to the one it implies on the same resource type: READ, WRITE, DELETE and
     * ALTER imply DESCRIBE, and ALTER_CONFIGS implies DESCRIBE_CONFIGS. For example, GROUP_READ
     * implies GROUP_DESCRIBE, while CLUSTER_CREATE falls to default and gets null. Only one step
     * is taken, so implications never chain.
     */
    private static Operation getImplicitOperation(ResourceType resourceType, AclOperation aclOperation) {
        Operation operation;
        switch (aclOperation) {
            case READ, WRITE, DELETE, ALTER:
                operation = Operation.searchBy(resourceType, AclOperation.DESCRIBE);
                break;
            case ALTER_CONFIGS:
                operation = Operation.searchBy(resourceType, AclOperation.DESCRIBE_CONFIGS);
                break;
            default:
                operation = null;
        }
        return operation;
    }

    Operation(ResourceType resourceType, AclOperation aclOperation) {
        this.resourceType = resourceType;
        this.aclOperation = aclOperation;
        // The Kafka type is parsed from the nested constant's name rather than read from its
        // kafkaResourceType field, so nested constant names must stay spelled exactly like Kafka's
        // ResourceType names.
        this.kafkaResourceType = org.apache.kafka.common.resource.ResourceType.fromString(this.resourceType.name());
    }

    public AclOperation aclOperation() {
        return aclOperation;
    }

    /**
     * For example, TOPIC_WRITE applies to a (TOPIC, DESCRIBE) Action, but TOPIC_DESCRIBE does not
     * apply to (TOPIC, WRITE), because implication runs only from the configured operation to its
     * implied one.
     */
    public boolean isApplicableTo(Action action) {
        // if the following is true, the operation matches exactly
        if (action.resourceType() == kafkaResourceType() && action.aclOperation() == aclOperation()) {
            return true;
        }
        // if the following is true, the implicit operation of this operation matches exactly
        Operation implicitOperation = getImplicitOperation(this.resourceType, this.aclOperation);
        // The null check covers both operations with no implication and implications whose
        // constant searchBy cannot find.
        return (
            implicitOperation != null &&
            action.resourceType() == implicitOperation.kafkaResourceType() &&
            action.aclOperation() == implicitOperation.aclOperation()
        );
    }

    public org.apache.kafka.common.resource.ResourceType kafkaResourceType() {
        return kafkaResourceType;
    }

    /**
     * Configuration names for resource types, each bound to the matching Kafka type; no Operation
     * constant maps to DELEGATION_TOKEN.
     */
    public enum ResourceType {
        CLUSTER(org.apache.kafka.common.resource.ResourceType.CLUSTER),
        TOPIC(org.apache.kafka.common.resource.ResourceType.TOPIC),
        GROUP(org.apache.kafka.common.resource.ResourceType.GROUP),
        DELEGATION_TOKEN(org.apache.kafka.common.resource.ResourceType.DELEGATION_TOKEN),
        TRANSACTIONAL_ID(org.apache.kafka.common.resource.ResourceType.TRANSACTIONAL_ID);

        private final org.apache.kafka.common.resource.ResourceType kafkaResourceType;

        ResourceType(org.apache.kafka.common.resource.ResourceType resourceType) {
            this.kafkaResourceType = resourceType;
        }

        public org.apache.kafka.common.resource.ResourceType kafkaResourceType() {
            return kafkaResourceType;
        }
    }
}
