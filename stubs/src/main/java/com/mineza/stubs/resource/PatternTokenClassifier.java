// Stand-in for an AI token-classification model the gateway hands in: finds e-mail addresses,
// phone numbers and IP addresses by rule, and labels every token of the text in IOB form (B- on an
// entity's first token, I- on the rest, O outside), with offsets (end exclusive) and a score taken
// from the share of letters and digits in the entity.
package com.mineza.stubs.resource;

import io.gravitee.resource.ai_model.api.AiTextModelResource;
import io.gravitee.resource.ai_model.api.model.PromptInput;
import io.gravitee.resource.ai_model.api.result.ClassifierResults;
import io.gravitee.resource.ai_model.api.result.ClassifierResults.ClassifierResult;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternTokenClassifier implements AiTextModelResource<Void, Void, ClassifierResults> {
    private static final Map<String, Pattern> ENTITIES = Map.of(
        "EMAIL", Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+"),
        "PHONE_NUMBER", Pattern.compile("(?<![\\w.])(?:\\+\\d{1,3}[ .-]?)?(?:\\(\\d{3}\\) ?|\\d{3}[ .-])\\d{3}[ .-]\\d{4}(?![\\w.])"),
        "IP_ADDRESS", Pattern.compile("(?<![\\w.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\w.])")
    );
    private static final Pattern TOKEN = Pattern.compile("\\w+|[^\\w\\s]");

    @Override
    public Single<ClassifierResults> invokeModel(PromptInput input) {
        return Single.fromCallable(() -> classify(input.promptContent()));
    }

    private static ClassifierResults classify(String text) {
        List<Entity> entities = new ArrayList<>();
        ENTITIES.forEach((label, pattern) -> {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                entities.add(new Entity(label, matcher.start(), matcher.end(), score(matcher.group())));
            }
        });

        List<ClassifierResult> results = new ArrayList<>();
        Entity previous = null;
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            Entity entity = entities.stream().filter(e -> e.start() <= token.start() && token.end() <= e.end()).findFirst().orElse(null);
            String label = entity == null ? "O" : (entity == previous ? "I-" : "B-") + entity.label();
            float score = entity == null ? 1f : entity.score();
            results.add(new ClassifierResult(label, score, token.group(), token.start(), token.end()));
            previous = entity;
        }
        return new ClassifierResults(results);
    }

    private static float score(String entity) {
        return 0.5f + 0.5f * entity.chars().filter(Character::isLetterOrDigit).count() / entity.length();
    }

    private record Entity(String label, int start, int end, float score) {}
}
