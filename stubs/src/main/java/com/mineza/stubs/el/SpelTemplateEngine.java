// Stand-in for the gateway's template engine: a template's `{...}` parts are evaluated by
// spring-expression against the variables of the context it belongs to; text outside braces is
// kept as it is.
package com.mineza.stubs.el;

import io.gravitee.el.TemplateEngine;
import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.MapAccessor;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelTemplateEngine implements TemplateEngine {
    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParserContext TEMPLATE = new TemplateParserContext("{", "}");

    /**
     * Read at each evaluation, so an expression sees the context as it is then: `#request`,
     * `#response`, `#context`, each a map whose entries read as properties.
     */
    private final Supplier<Map<String, Object>> variables;

    public SpelTemplateEngine(Supplier<Map<String, Object>> variables) {
        this.variables = variables;
    }

    @Override
    public <T> Maybe<T> eval(String template, Class<T> type) {
        return Maybe.fromCallable(() -> evalNow(template, type));
    }

    @Override
    public <T> T evalNow(String template, Class<T> type) {
        try {
            StandardEvaluationContext context = new StandardEvaluationContext();
            context.addPropertyAccessor(new MapAccessor());
            context.setVariables(variables.get());
            return PARSER.parseExpression(template, TEMPLATE).getValue(context, type);
        } catch (RuntimeException e) {
            throw new ExpressionEvaluationException("Can't evaluate " + template, e);
        }
    }
}
