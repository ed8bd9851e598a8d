/*
 * Routes plain-string log calls to the plugin's java.util.logging logger, mapping warn to WARNING
 * and error to SEVERE; no args are passed, so each message is logged exactly as given.
 */
package dev.velrabex.portforwarded_bukkit;

import dev.velrabex.portforwarded.AbstractLogger;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitLogger implements AbstractLogger {

    private final Logger logger;

    public BukkitLogger(Plugin plugin) {
        this.logger = plugin.getLogger();
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message) {
        logger.severe(message);
    }
}
