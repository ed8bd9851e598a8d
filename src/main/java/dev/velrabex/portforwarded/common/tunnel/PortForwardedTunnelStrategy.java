/*
 * Opens the PortForwarded tunnel by connecting the client and then requesting a tunnel, running
 * the whole sequence on the given executor and retrying it through RetryExecutor. A failure that
 * outlasts the retries is published on the event bus as TunnelFailed under the name
 * "portforwarded", and it also completes the returned future exceptionally. A controller can
 * therefore see it through either the event or the future. close() hands off to the client.
 */
package dev.velrabex.portforwarded.common.tunnel;

import dev.velrabex.portforwarded.common.RetryExecutor;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelFailed;
import dev.velrabex.portforwarded.gwts.client.PortForwardedClient;
import dev.velrabex.portforwarded.gwts.client.Tunnel;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * PortForwarded 原生隧道策略。
 * PortForwarded native tunnel strategy.
 */
public final class PortForwardedTunnelStrategy implements AsyncTunnel {

    private final TunnelEventBus events;
    private final PortForwardedClient client;
    private final RetryExecutor retry;
    private final ClientLogger logger;
    private final String localHost;
    private final int localPort;
    private final Executor executor;

    public PortForwardedTunnelStrategy(
            TunnelEventBus events,
            PortForwardedClient client,
            RetryExecutor retry,
            ClientLogger logger,
            String localHost,
            int localPort,
            Executor executor
    ) {
        this.events = events;
        this.client = client;
        this.retry = retry;
        this.logger = logger;
        this.localHost = localHost;
        this.localPort = localPort;
        this.executor = executor;
    }

    @Override
    public String name() {
        return "portforwarded";
    }

    @Override
    public CompletableFuture<Void> open() {
        // The rethrow after publishing makes runAsync complete the future exceptionally. The event
        // is sent first, on the executor thread, before any whenComplete callback on the future
        // runs.
        return CompletableFuture.runAsync(() -> {
            try {
                retry.runWithResult(
                        "PortForwarded tunnel startup",
                        this::connectAndOpen
                );
            } catch (Throwable t) {
                events.publish(new TunnelFailed(name(), t));
                throw t;
            }
        }, executor);
    }

    @Override
    public void close() {
        try {
            // Close errors are only logged as warnings, so the caller's shutdown goes on.
            client.close();
        } catch (Exception e) {
            logger.warn("Failed to close PortForwarded client: {}", e.getMessage());
        }
    }

    private Tunnel connectAndOpen() {
        logger.info("Connecting to PortForwarded...");
        // join() blocks the executor thread and throws on failure, so the retry wrapper counts a
        // failed connect as a failed attempt. The connect must finish before openTunnel is
        // requested.
        client.connect().join();
        logger.info("Opening tunnel for {}:{}", localHost, localPort);
        return client.openTunnel().join();
    }
}
