package dev.velrabex.portforwarded.common.log;

/**
 * 日志抽象，避免直接依赖各实现。
 * Logging abstraction to avoid hard dependence on specific loggers.
 */
public abstract class AbstractLogger {
    /**
     * Implementations get the raw message and arguments and do their own formatting.
     */
    public abstract void debug(String message, Object... args);
    public abstract void info(String message, Object... args);
    public abstract void warn(String message, Object... args);
    public abstract void error(String message, Object... args);
}
