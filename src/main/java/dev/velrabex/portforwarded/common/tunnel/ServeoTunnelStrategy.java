/*
 * Starts a Serveo TCP tunnel to the local host and port, retrying creation through RetryExecutor
 * on the given executor. On success it publishes TunnelOpened with the public address. When the
 * retries run out it publishes TunnelFailed and fails the returned future. The manager that
 * created the live tunnel is kept in a volatile field, so close() can shut its tunnels down even
 * when called from another thread.
 */
package dev.velrabex.portforwarded.common.tunnel;

import dev.velrabex.ServeoConfig;
import dev.velrabex.ServeoException;
import dev.velrabex.ServeoTunnel;
import dev.velrabex.ServeoTunnelManager;
import dev.velrabex.portforwarded.common.RetryExecutor;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelClosed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelFailed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelOpened;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Serveo tunnel strategy.
 */
public final class ServeoTunnelStrategy implements AsyncTunnel {

    private final TunnelEventBus events;
    private final RetryExecutor retry;
    private final ClientLogger logger;
    private final String localHost;
    private final int localPort;
    private final Executor executor;

    /**
     * Stays null until a createTunnel call succeeds, so close() never acts on a manager from a
     * failed attempt.
     */
    private volatile ServeoTunnelManager manager;

    public ServeoTunnelStrategy(
            TunnelEventBus events,
            RetryExecutor retry,
            ClientLogger logger,
            String localHost,
            int localPort,
            Executor executor
    ) {
        this.events = events;
        this.retry = retry;
        this.logger = logger;
        this.localHost = localHost;
        this.localPort = localPort;
        this.executor = executor;
    }

    @Override
    public String name() {
        return "serveo";
    }

    @Override
    public CompletableFuture<Void> open() {
        return CompletableFuture.runAsync(() -> {
            try {
                retry.run(
                        "Serveo fallback startup",
                        this::startServeo
                );
            } catch (Throwable t) {
                events.publish(new TunnelFailed(name(), t));
                throw t;
            }
        }, executor);
    }

    @Override
    public void close() {
        // Reads the field once, so the null check and the close act on the same manager even if
        // open() assigns it concurrently.
        ServeoTunnelManager mgr = manager;
        if (mgr != null) {
            try {
                mgr.closeAllTunnels();
            } catch (Exception e) {
                logger.warn("Error closing Serveo fallback: {}", e.getMessage());
            }
            manager = null;
        }
        // TunnelClosed with a null cause is published on every call, even when no tunnel was ever
        // opened.
        events.publish(new TunnelClosed(name(), null));
    }

    private void startServeo() {
        logger.info("Starting Serveo fallback for {}:{}", localHost, localPort);
        // Each retry attempt builds its own manager and config.
        ServeoTunnelManager mgr = new ServeoTunnelManager();
        ServeoConfig config = new ServeoConfig.Builder(localPort)
                .localHost(localHost)
                .remotePort(0)
                .usePort443(false)
                .build();

        try {
            ServeoTunnel tunnel = mgr.createTunnel(config);
            this.manager = mgr;
            logger.info("Serveo tunnel ACTIVE: {}", tunnel.getPublicTcpAddress());
            events.publish(new TunnelOpened(name(), tunnel.getPublicTcpAddress()));
        } catch (ServeoException e) {
            // Wrapping the error in an unchecked exception lets it pass through the retry wrapper.
            // The ServeoException stays as the cause, so the controller's rootMessage still
            // reports its text.
            throw new RuntimeException("Serveo tunnel creation failed", e);
        }
    }
}
