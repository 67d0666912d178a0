/*
 * Base class for resource-name filters. The constructor splits a comma-separated pattern string
 * and passes each valid entry to the subclass through addAclResourcePatternInternal. It then
 * records how many entries there were and whether one was a bare '*'. The order is fixed: preInit,
 * then the pattern additions, then the subclass constructor body. At match time, matches first
 * requires an operation that applies to the action and then delegates to matchesInternal.
 * useSchedulerIO weighs pattern count against resource count before asking the subclass.
 */
package com.mineza.policy.kafka.acl.authorizer.filtering;

import com.mineza.policy.kafka.acl.authorizer.Action;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.utils.ApiLog;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractActionFilter implements ActionFilter {

    /**
     * Threshold for pattern count times resource count; e.g. 50 patterns against 10 resources
     * gives 500, which counts as high.
     */
    private static final int HIGH_ACLS_CARDINALITY = 500;

    /**
     * Whole-string check: one or more ASCII letters, digits, '*', '?', '.', '_' or '-'. Anything
     * else, such as a space or '/', rejects the entry.
     */
    private static final Pattern EXPRESSION_RESOURCE_PATTERN = Pattern.compile("^[a-zA-Z0-9*?._-]+$");

    private static final String WILDCARD_NAME = "*";

    protected final KafkaExecutionContext ctx;

    protected final ResourcePatternType resourcePatternType;

    protected final boolean hasWildcardResource;

    private final int resourcePatternCount;

    private final List<Operation> operations;

    public AbstractActionFilter(KafkaExecutionContext ctx, List<Operation> operations, String resourcePattern, ResourcePatternType resourcePatternType) {
        this.ctx = ctx;
        // preInit runs before any entry is added so subclasses can create their collections first.
        // Those subclass fields have no initializers, which would otherwise reset them once this
        // constructor returns.
        preInit();
        final List<String> allResourcePatterns = sanitizeResourcePatternAndInitPatternCollections(resourcePattern);
        this.resourcePatternCount = allResourcePatterns.size();
        this.operations = Objects.requireNonNull(operations, "operations can't be null");
        this.resourcePatternType = resourcePatternType;
        // A bare '*' sets this even in subclasses that drop wildcard entries, so those can still
        // accept every name through this flag.
        this.hasWildcardResource = allResourcePatterns.contains(WILDCARD_NAME);
        // Only a null or ANY pattern type may come without a pattern string. For a null string the
        // additions above stored nothing.
        if (resourcePatternType != null && resourcePatternType != ResourcePatternType.ANY && resourcePattern == null) {
			throw new IllegalArgumentException("resourcePattern can't be null with resourcePatternType " + resourcePatternType);
		}
    }

    abstract void preInit();

    @Override
    public boolean useSchedulerIO(Collection<?> resources) {
        // With no pattern type no name matching is done, so evaluation is never offloaded.
        if(resourcePatternType == null) {
            return false;
        }
        // Int product; with an empty resource collection it is 0 and never counts as high.
        boolean hasHighCardinality = resourcePatternCount * resources.size() >= HIGH_ACLS_CARDINALITY;
        return useSchedulerIOInternal(hasHighCardinality);
    }

    /**
     * Receives whether the product reached 500; each subclass decides what that means for it.
     */
    protected abstract boolean useSchedulerIOInternal(boolean hasHighCardinality);

    @Override
    public boolean isApplicable(Operation.ResourceType resourceType) {
        return operations.stream()
                .anyMatch(operation ->
                        operation.kafkaResourceType() == resourceType.kafkaResourceType());
    }

    @Override
    public boolean matchesResourceTypeAndOperation(Action action) {
        return operations.stream().anyMatch(operation -> operation.isApplicableTo(action));
    }

    @Override
    public boolean matches(Action action) {
        // Operation gate first: an action no operation applies to returns false without its name
        // being checked, even when the pattern type is null.
        if(operations.stream().noneMatch(operation -> operation.isApplicableTo(action))) {
            return false;
        }

        if(resourcePatternType == null) {
            throw new IllegalArgumentException("resourcePatternType can't be null with a non-null action.resourceName()");
        }

        return matchesInternal(action);
    }

    /**
     * Called only after an operation applies and the pattern type is non-null.
     */
    protected abstract boolean matchesInternal(Action action);

    private List<String> sanitizeResourcePatternAndInitPatternCollections(final String resourcePattern) {
        if (resourcePattern == null) {
            return List.of();
        }

        // E.g. ' a , ,b*' yields 'a' and 'b*'. peek feeds each trimmed entry to the subclass,
        // while the collected list still keeps invalid ones.
        return Stream.of(resourcePattern.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .peek(this::addAclResourcePattern)
                .collect(Collectors.toList());
    }

    private void addAclResourcePattern(String resourcePattern) {
        // Invalid entries are warned about and skipped here, but they still count toward
        // resourcePatternCount and hasWildcardResource.
        if (!isValidExpressionPattern(resourcePattern)) {
            return;
        }
        addAclResourcePatternInternal(resourcePattern);
    }

    protected abstract void addAclResourcePatternInternal(String resourcePattern);

    private boolean isValidExpressionPattern(String resourcePattern) {
        final boolean isValidPattern = EXPRESSION_RESOURCE_PATTERN.matcher(resourcePattern).matches();

        if (!isValidPattern) {
            ApiLog.warn(ctx, log, "Invalid resource pattern: {}. Only ASCII alphanumerics, '.', '_', '-' and wildcards '*' and '?' are allowed", resourcePattern);
        }
        return isValidPattern;
    }
}
