/*
 * Contract for checking whether an ACL's operations and resource patterns cover an action, and
 * whether evaluation uses the IO scheduler.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;

import java.util.Collection;

public interface ActionFilter {

    boolean useSchedulerIO(Collection<?> resources);

    boolean isApplicable(Operation.ResourceType resourceType);

    boolean matchesResourceTypeAndOperation(Action action);

    boolean matches(Action action);
}
