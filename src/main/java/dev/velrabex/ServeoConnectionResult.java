/*
 * Carries the outcome of ServeoConnection.connect: a tunnel on success, or the caught exception
 * and a message on failure, so callers branch on isSuccess rather than catching.
 */
package dev.velrabex;

public class ServeoConnectionResult {
    private final boolean success;
    private final ServeoTunnel tunnel;
    private final Exception error;
    private final String errorMessage;

    public ServeoConnectionResult(boolean success, ServeoTunnel tunnel, Exception error, String errorMessage) {
        this.success = success;
        this.tunnel = tunnel;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * The factories keep the two shapes apart: success leaves error and message null, and failure
     * leaves the tunnel null.
     */
    public static ServeoConnectionResult success(ServeoTunnel tunnel) {
        return new ServeoConnectionResult(true, tunnel, null, null);
    }

    public static ServeoConnectionResult failure(Exception error, String errorMessage) {
        return new ServeoConnectionResult(false, null, error, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public ServeoTunnel getTunnel() {
        return tunnel;
    }

    public Exception getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // A null message or error is left out, and the error shows only its simple class name.
        return "ServeoConnectionResult{" +
                "success=" + success +
                ", tunnel=" + tunnel +
                (errorMessage != null ? ", errorMessage='" + errorMessage + '\'' : "") +
                (error != null ? ", error=" + error.getClass().getSimpleName() : "") +
                '}';
    }
}
