/*
 * Wraps a platform AbstractLogger as the tunnel client's ClientLogger. Each level call is handed
 * over with its message and args unchanged, so filling {} placeholders and handling a trailing
 * Throwable is left entirely to the wrapped logger.
 */
package dev.velrabex.portforwarded.common.log;

import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

/**
 * 将平台日志适配为隧道客户端日志。
 * Adapts a platform logger to the tunnel client's logger.
 */
public final class ClientLoggerFactory {

    private ClientLoggerFactory() {}

    public static ClientLogger fromAbstractLogger(AbstractLogger logger) {
        return new ClientLogger() {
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
        };
    }
}
