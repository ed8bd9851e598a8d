/*
 * Sends plain-string log calls to an SLF4J logger named by PortForwarded.MOD_ID; no args are
 * passed, so each message appears as the caller built it.
 */
package dev.velrabex.portforwarded_fabric;

import dev.velrabex.portforwarded.AbstractLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricLogger implements AbstractLogger {

    private final Logger logger = LoggerFactory.getLogger(PortForwarded.MOD_ID);

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }
}
