/*
 * Checked exception raised when a tunnel cannot be set up, optionally wrapping the cause.
 */
package dev.velrabex;

public class ServeoException extends Exception {
    public ServeoException(String message) {
        super(message);
    }

    public ServeoException(String message, Throwable cause) {
        super(message, cause);
    }
}
