/*
 * Turns raw classifier results into PII spans. Results are sorted by start offset, and each is
 * mapped through the resolver to a category tag, which drops unmapped or disabled labels. Touching
 * or overlapping tags of the same category are merged into one token. A token is kept only if it
 * is structurally valid and its average score beats the threshold. Merging compares each tag only
 * with the last accumulated token, so it depends on the start-order sort.
 */
package com.mineza.policy.pii_filtering;

import com.mineza.policy.pii_filtering.catalog.IOBTag;
import com.mineza.policy.pii_filtering.catalog.PiiCategory;
import com.mineza.policy.pii_filtering.catalog.PiiResolver;

import io.gravitee.resource.ai_model.api.result.ClassifierResults;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RefineClassificationResults {

    /**
     * The comparison is strict: a token whose average equals the threshold is dropped.
     */
    private final double threshold;
    private final PiiResolver piiResolver;

    public List<Token> refine(ClassifierResults aiResponse) {
        // A missing response or result list yields no tokens, so nothing is redacted.
        if (aiResponse == null || aiResponse.results() == null) {
            return List.of();
        }

        var tokens = aiResponse
                .results()
                .stream()
                .sorted(Comparator.comparing(ClassifierResults.ClassifierResult::start))
                .flatMap(this::buildClassification)
                .reduce(
                        Consolidate.<Token>empty(),
                        (list, next) -> {
                            if (list.isEmpty()) {
                                return list.concat(next);
                            }
                            // Only the last token can absorb the next tag. For example, B-tagged
                            // 0..3 and I-tagged 4..7 of the same category merge into one token
                            // 0..7 holding two tags, while a different category always starts a
                            // new token.
                            var last = list.last();
                            return (last.label() == next.label() && overlapping(last, next))
                                    ? list.replaceLast(last.add(next))
                                    : list.concat(next);
                        },
                        this::unusedCombiner)
                .toList();

        return tokens
                .stream()
                .filter(Token::structurallyValid)
                .filter(token -> token.score() > threshold)
                .toList();
    }

    /**
     * Results the resolver rejects produce an empty stream and simply vanish.
     */
    private Stream<Token> buildClassification(ClassifierResults.ClassifierResult result) {
        return piiResolver.resolveRaw(result).stream().map(Token::new);
    }

    /**
     * Ends are compared inclusively, and spans one apart also count as touching. For a.end=3,
     * b.start 3 or 4 merge, while b.start=5 does not.
     */
    private static boolean overlapping(Token a, Token b) {
        return (a.end() >= b.start() && a.start() <= b.end())
                || a.end() + 1 == b.start()
                || b.end() + 1 == a.start();
    }

    /**
     * Reduce needs a combiner only for parallel streams; this stream is sequential.
     */
    private <T> T unusedCombiner(T a, T b) {
        throw new RuntimeException("never come here");
    }

    /**
     * A merged span: its tags, one category, and the smallest start and largest end of those tags.
     */
    public record Token(List<IOBTag<PiiCategory>> tags, PiiCategory label, int start, int end) {

        public Token(IOBTag<PiiCategory> tag) {
            this(List.of(tag), tag.label(), tag.start(), tag.end());
        }

        /**
         * Any token with two or more tags passes, whatever their prefixes. A single tag passes
         * only if it has no prefix or a B prefix, so a lone I-prefixed tag is dropped.
         */
        public boolean structurallyValid() {
            return tags.size() > 1
                    || tags.getFirst() instanceof IOBTag.Tagless<PiiCategory>
                    || tags.getFirst() instanceof IOBTag.Tagged<PiiCategory> piiCategoryTagged && piiCategoryTagged.tag() == 'B';
        }

        /**
         * The score is the plain mean of tag scores; for example, 0.9 and 0.7 give 0.8.
         */
        public double score() {
            return tags.stream().mapToDouble(IOBTag::score).average().orElse(0.0);
        }

        /**
         * The merged token keeps this token's label, so callers merge only equal labels.
         */
        public Token add(Token other) {
            List<IOBTag<PiiCategory>> allTags = Stream.concat(this.tags.stream(), other.tags.stream()).toList();
            return new Token(allTags, this.label, Math.min(this.start, other.start), Math.max(this.end, other.end));
        }
    }

    /**
     * Mutable accumulator for the sequential reduce in {@code refine}:
     * items are appended, or the last one is replaced by a merged one.
     */
    private static class Consolidate<T> {
        private final List<T> list = new ArrayList<>();

        public boolean isEmpty() {
            return list.isEmpty();
        }

        public T last() {
            return list.getLast();
        }

        public Consolidate<T> concat(T range) {
            list.add(range);
            return this;
        }

        /**
         * Requires a non-empty list, since removeLast fails on an empty one.
         */
        public Consolidate<T> replaceLast(T range) {
            list.removeLast();
            return concat(range);
        }

        public List<T> toList() {
            return list;
        }

        static <U> Consolidate<U> empty() {
            return new Consolidate<>();
        }
    }
}
