/*
 * Gives the library one SLF4J logger and string helpers that tag a message, such as "[warn] " or
 * "=== ... ===". Callers choose the logger level and the tag separately, as TSScheduleManager does
 * with logger.warn(TSLog.warn(...)).
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger, and helpers that mark a message with what it tells of.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    public static String on(String message) {
        return "[on] " + message;
    }

    public static String off(String message) {
        return "[off] " + message;
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String info(String message) {
        return "[info] " + message;
    }

    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }

    public static String header(String message) {
        return "=== " + message + " ===";
    }
}
