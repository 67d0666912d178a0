// Stand-in for an AI embedding model the gateway hands in: the vector counts the text's words,
// each hashed to one of its dimensions, normalised; texts sharing most words get close vectors.
package com.mineza.stubs.resource;

import io.gravitee.resource.ai_model.api.AiTextModelResource;
import io.gravitee.resource.ai_model.api.model.PromptInput;
import io.gravitee.resource.ai_model.api.result.EmbeddingResult;
import io.reactivex.rxjava3.core.Single;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordEmbeddingModel implements AiTextModelResource<Void, Void, EmbeddingResult> {
    private static final int DIMENSIONS = 256;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    @Override
    public Single<EmbeddingResult> invokeModel(PromptInput input) {
        return Single.fromCallable(() -> {
            float[] vector = new float[DIMENSIONS];
            Matcher words = WORD.matcher(input.promptContent().toLowerCase(Locale.ROOT));
            while (words.find()) {
                vector[Math.floorMod(words.group().hashCode(), DIMENSIONS)]++;
            }
            double norm = 0;
            for (float v : vector) {
                norm += v * v;
            }
            for (int i = 0; norm > 0 && i < DIMENSIONS; i++) {
                vector[i] /= (float) Math.sqrt(norm);
            }
            return new EmbeddingResult(vector);
        });
    }
}
