/*
 * Coordinates a primary and a fallback AsyncTunnel. start() opens the primary; a failure reported
 * by its future, or by a TunnelFailed or TunnelClosed event carrying the primary's name, opens the
 * fallback. When the fallback is disabled it logs a fatal message instead. Two atomic flags make
 * fallback activation and the fatal message each happen at most once, because a single startup
 * failure arrives on both paths.
 */
package dev.velrabex.portforwarded.common.tunnel;

import dev.velrabex.portforwarded.common.tunnel.events.TunnelClosed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelEvent;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelFailed;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central coordinator responsible for managing tunnel lifecycle
 * and activating the fallback when the primary tunnel fails.
 */
public final class TunnelController {

    private final AsyncTunnel primary;
    private final AsyncTunnel fallback;
    private final boolean fallbackEnabled;
    private final ClientLogger logger;

    private final AtomicBoolean fallbackActivated = new AtomicBoolean(false);
    private final AtomicBoolean fatalLogged = new AtomicBoolean(false);

    public TunnelController(
            AsyncTunnel primary,
            AsyncTunnel fallback,
            boolean fallbackEnabled,
            ClientLogger logger,
            TunnelEventBus events
    ) {
        this.primary = primary;
        this.fallback = fallback;
        this.fallbackEnabled = fallbackEnabled;
        this.logger = logger;

        // Events are handled from construction on, on whatever thread publishes them.
        events.subscribe(this::onEvent);
    }

    /**
     * Starts the primary tunnel. If it fails,
     * the fallback is activated when enabled.
     */
    public void start() {

        logger.info("Starting native tunnel ({})", primary.name());

        // The throwable is the CompletionException that runAsync wraps around the startup error,
        // so rootMessage digs down to the innermost cause.
        primary.open().whenComplete((unused, throwable) -> {

            if (throwable != null) {
                logger.error("Native tunnel startup failed: {}", rootMessage(throwable));
                handlePrimaryFailure("startup failure", throwable);
            }

        });
    }

    private void onEvent(TunnelEvent event) {

        // Events from any other provider, such as the fallback, are ignored here.
        if (!event.provider().equals(primary.name())) {
            return;
        }

        if (event instanceof TunnelFailed failed) {

            logger.error("Native tunnel failed at runtime: {}",
                    rootMessage(failed.cause()));

            handlePrimaryFailure("runtime failure", failed.cause());

        }
        else if (event instanceof TunnelClosed closed) {

            logger.warn("Native tunnel closed{}",
                    closed.cause() != null
                            ? " (" + rootMessage(closed.cause()) + ")"
                            : ""
            );

            // A closure with a null cause is still treated as loss of the primary.
            handlePrimaryFailure("runtime closure", closed.cause());
        }
    }

    private void handlePrimaryFailure(String reason, Throwable cause) {

        if (!fallbackEnabled) {
            logFatal("Native tunnel unavailable ("
                            + reason + "); fallback disabled",
                    cause);
            return;
        }

        activateFallback(reason, cause);
    }

    private void activateFallback(String reason, Throwable cause) {

        // Only the first caller opens the fallback. Later reports, including the duplicate report
        // of one startup failure, return here, and the flag is never reset even if the fallback
        // fails.
        if (!fallbackActivated.compareAndSet(false, true)) {
            return;
        }

        logger.warn("Activating Serveo fallback ({})", reason);

        fallback.open().whenComplete((unused, throwable) -> {

            if (throwable != null) {
                logFatal("Serveo fallback failed after retries", throwable);
                return;
            }

            logger.info("Serveo fallback active");
        });
    }

    private void logFatal(String message, Throwable cause) {

        // The same one-shot guard: only the first fatal message is logged.
        if (!fatalLogged.compareAndSet(false, true)) {
            return;
        }

        if (cause == null) {
            logger.error("FATAL: {}", message);
        } else {
            logger.error("FATAL: {}: {}",
                    message,
                    rootMessage(cause));
        }
    }

    /**
     * Walks getCause() to the innermost throwable. For example, CompletionException wrapping
     * RuntimeException("Serveo tunnel creation failed") wrapping ServeoException("x") yields "x".
     * An innermost cause with no message yields its simple class name, and null yields
     * "<unknown>".
     */
    private static String rootMessage(Throwable t) {
        if (t == null) return "<unknown>";

        Throwable cur = t;
        while (cur.getCause() != null) {
            cur = cur.getCause();
        }

        return cur.getMessage() != null
                ? cur.getMessage()
                : cur.getClass().getSimpleName();
    }
}
