// Stand-in for the gateway's API: the labelled tokens a token classifier gives for a text.
package io.gravitee.resource.ai_model.api.result;

import java.util.List;

public record ClassifierResults(List<ClassifierResult> results) {

    /**
     * One token: its IOB label, score and character offsets into the text (end exclusive).
     */
    public record ClassifierResult(String label, float score, String token, int start, int end) {}
}
