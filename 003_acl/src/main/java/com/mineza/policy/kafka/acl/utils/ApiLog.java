/*
 * Wraps SLF4J logging at five levels so each message carries the API id in the MDC key "api".
 * Overloads taking a Kafka execution context read that id from a context attribute, prepend the
 * connection id and principal to the arguments, and delegate to the matching string-id overload.
 * That overload checks the level, sets the MDC key, logs and removes it.
 */
package com.mineza.policy.kafka.acl.utils;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class ApiLog {

    /**
     * Its two placeholders take the two values prepareLoggingArgs puts ahead of the caller's
     * arguments, so the caller's own placeholders still line up with its arguments after them.
     */
    private static final String LOGGING_PREFIX_TEMPLATE = "[connectionId:{}] [principal:{}] ";

    public static void trace(String apiId, Logger logger, String message, Object... args) {
        // Returning before touching the MDC spares a disabled level the put and remove on every
        // call.
        if (!logger.isTraceEnabled()) {
            return;
        }
        // The MDC is per thread, so the key is removed right after logging to keep this API id off
        // later lines written by the same thread.
        MDC.put("api", apiId);
        logger.trace(message, args);
        MDC.remove("api");
    }

    public static void trace(KafkaExecutionContext kafkaExecutionContext, Logger logger, String message, Object... args) {
        // The attribute must hold a String or be absent, since any other type fails this cast; the
        // arguments are built even when trace is off because the level check happens in the
        // delegate.
        String apiId = (String) kafkaExecutionContext.getAttribute("gravitee.attribute.api");
        args = prepareLoggingArgs(kafkaExecutionContext, args);
        trace(apiId, logger, LOGGING_PREFIX_TEMPLATE + message, args);
    }

    public static void debug(String apiId, Logger logger, String message, Object... args) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        MDC.put("api", apiId);
        logger.debug(message, args);
        MDC.remove("api");
    }

    public static void debug(KafkaExecutionContext kafkaExecutionContext, Logger logger, String message, Object... args) {
        String apiId = (String) kafkaExecutionContext.getAttribute("gravitee.attribute.api");
        args = prepareLoggingArgs(kafkaExecutionContext, args);
        debug(apiId, logger, LOGGING_PREFIX_TEMPLATE + message, args);
    }

    public static void warn(String apiId, Logger logger, String message, Object... args) {
        if (!logger.isWarnEnabled()) {
            return;
        }
        MDC.put("api", apiId);
        logger.warn(message, args);
        MDC.remove("api");
    }

    public static void warn(KafkaExecutionContext kafkaExecutionContext, Logger logger, String message, Object... args) {
        String apiId = (String) kafkaExecutionContext.getAttribute("gravitee.attribute.api");
        args = prepareLoggingArgs(kafkaExecutionContext, args);
        warn(apiId, logger, LOGGING_PREFIX_TEMPLATE + message, args);
    }

    public static void info(String apiId, Logger logger, String message, Object... args) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        MDC.put("api", apiId);
        logger.info(message, args);
        MDC.remove("api");
    }

    public static void info(KafkaExecutionContext kafkaExecutionContext, Logger logger, String message, Object... args) {
        String apiId = (String) kafkaExecutionContext.getAttribute("gravitee.attribute.api");
        args = prepareLoggingArgs(kafkaExecutionContext, args);
        info(apiId, logger, LOGGING_PREFIX_TEMPLATE + message, args);
    }

    public static void error(String apiId, Logger logger, String message, Object... args) {
        if (!logger.isErrorEnabled()) {
            return;
        }
        MDC.put("api", apiId);
        logger.error(message, args);
        MDC.remove("api");
    }

    public static void error(KafkaExecutionContext kafkaExecutionContext, Logger logger, String message, Object... args) {
        String apiId = (String) kafkaExecutionContext.getAttribute("gravitee.attribute.api");
        args = prepareLoggingArgs(kafkaExecutionContext, args);
        error(apiId, logger, LOGGING_PREFIX_TEMPLATE + message, args);
    }

    private static String getPrincipalName(KafkaExecutionContext kafkaExecutionContext) {
        // A missing principal is logged as the literal UNSET, so getName is never called on null.
        if (kafkaExecutionContext.principal() == null) {
            return "UNSET";
        }
        return kafkaExecutionContext.principal().getName();
    }

    // Prepends the connection id and principal name to match the logging prefix placeholders
    private static Object[] prepareLoggingArgs(KafkaExecutionContext kafkaExecutionContext, Object... args) {
        // Two extra slots hold the prefix values; for example args [orders] becomes [connectionId,
        // principalName, orders].
        Object[] newArgs = new Object[args.length + 2];
        newArgs[0] = kafkaExecutionContext.connectionContext().id();
        newArgs[1] = getPrincipalName(kafkaExecutionContext);
        System.arraycopy(args, 0, newArgs, 2, args.length);
        return newArgs;
    }
}
