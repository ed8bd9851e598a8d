/*
 * Three-level logging sink that Common writes its tunnel report and errors through.
 */
package dev.velrabex.portforwarded;

public interface AbstractLogger {
    void info(String message);
    void warn(String message);
    void error(String message);
}
