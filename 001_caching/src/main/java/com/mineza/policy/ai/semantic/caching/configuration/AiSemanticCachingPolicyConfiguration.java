/*
 * Holds the policy settings and falls back to the default prompt and cache-condition expressions
 * when a configured value is null or blank, so a prompt expression of "  " becomes
 * "{#request.content}".
 */
package com.mineza.policy.ai.semantic.caching.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AiSemanticCachingPolicyConfiguration implements PolicyConfiguration {
    private static final String DEFAULT_PROMPT_EXPRESSION = "{#request.content}";
    private static final String DEFAULT_CACHE_CONDITION = "{#response.status >= 200 && #response.status < 300}";

    private String modelName;
    private String vectorStoreName;
    private String promptExpression;
    private String cacheCondition;

    /**
     * Keeps the builder from leaving parameters null when it is not set; if it is later set to
     * null, the getter below returns a fresh empty list each time without storing it.
     */
    @Builder.Default
    private List<Parameter> parameters = new ArrayList<>();

    /**
     * Lombok does not generate a getter that is already written by hand, so these three methods
     * replace the plain generated ones.
     */
    public String getPromptExpression() {
        return getOrDefault(promptExpression, DEFAULT_PROMPT_EXPRESSION);
    }

    public String getCacheCondition() {
        return getOrDefault(cacheCondition, DEFAULT_CACHE_CONDITION);
    }

    public List<Parameter> getParameters() {
        return parameters != null ? parameters : new ArrayList<>();
    }

    private static String getOrDefault(String expression, String defaultValue) {
        return (expression != null && !expression.isBlank()) ? expression : defaultValue;
    }
}
