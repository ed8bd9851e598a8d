/*
 * Backs AbstractLogger with a Log4j logger that the caller supplies, forwarding each level with
 * its args so Log4j does the {} substitution.
 */
package dev.velrabex.portforwarded.forge;

import dev.velrabex.portforwarded.common.log.AbstractLogger;

import org.apache.logging.log4j.Logger;

public class ForgeLoggerAdapter extends AbstractLogger {

    /**
     * Owned by the caller: the adapter neither creates nor closes it, and every call reaches it
     * unchanged.
     */
    private final Logger logger;

    public ForgeLoggerAdapter(Logger logger) {
        this.logger = logger;
    }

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
