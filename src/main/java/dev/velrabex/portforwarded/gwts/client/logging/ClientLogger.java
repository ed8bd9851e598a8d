/*
 * Logging contract with four severity levels, each taking a message and variable arguments.
 */
package dev.velrabex.portforwarded.gwts.client.logging;

public interface ClientLogger {
    void debug(final String message, final Object... args);

    void info(final String message, final Object... args);

    void warn(final String message, final Object... args);

    void error(final String message, final Object... args);
}
