// Stand-in for the gateway's API: the text handed to a model.
package io.gravitee.resource.ai_model.api.model;

public record PromptInput(String promptContent) {}
