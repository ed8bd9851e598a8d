/*
 * Backs AbstractLogger with an SLF4J logger named portforwarded, passing each message and its args
 * straight through so SLF4J fills the {} placeholders and takes a trailing Throwable as the
 * exception.
 */
package dev.velrabex.portforwarded.fabric;

import dev.velrabex.portforwarded.common.log.AbstractLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricLoggerAdapter extends AbstractLogger {

    /**
     * LoggerFactory gives every instance the same logger for this name, so output from all
     * adapters lands under one name.
     */
    private final Logger logger = LoggerFactory.getLogger("portforwarded");

    @Override
    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    @Override
    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    @Override
    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    @Override
    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
