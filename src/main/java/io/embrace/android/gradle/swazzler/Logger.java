/*
 * Wraps one Gradle logger per class and passes each call straight through, except debug, whose
 * level is chosen once when the class loads from the environment variable.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;

/**
 * Writes through Gradle's logging. With EMBRACE_SWAZZLER_MODE=DEBUG, debug messages are shown
 * at the lifecycle level, so they appear without running Gradle with --debug.
 */
public final class Logger {
    /**
     * Lifecycle output shows in a normal build, so DEBUG mode surfaces debug messages; an unset
     * variable or any other value keeps them at debug level.
     */
    private static final LogLevel DEBUG_LEVEL =
            "DEBUG".equals(System.getenv("EMBRACE_SWAZZLER_MODE")) ? LogLevel.LIFECYCLE : LogLevel.DEBUG;

    private final org.gradle.api.logging.Logger logger;

    /**
     * Private, so instances come only from newLogger.
     */
    private Logger(Class<?> clazz) {
        logger = Logging.getLogger(clazz);
    }

    /**
     * Each call makes a new wrapper; Gradle names the underlying logger after the class.
     */
    public static Logger newLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    /**
     * Goes through log(DEBUG_LEVEL, …) rather than logger.debug so the mode switch takes effect.
     */
    public void debug(String message) {
        logger.log(DEBUG_LEVEL, message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable throwable) {
        logger.info(message, throwable);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    public void error(String message) {
        logger.error(message);
    }
}
