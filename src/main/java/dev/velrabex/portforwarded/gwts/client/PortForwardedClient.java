/*
 * Netty client that connects to a tunnel server and hands tunnel lifecycle work to a ClientState
 * it shares with its pipeline handlers. Callers create it from a config, call connect, then
 * openTunnel, and later closeTunnel or shutdown. The server channel is attached to the state only
 * after the TCP connect succeeds. State changes come back through notifyListeners to the
 * registered TunnelListeners.
 */
package dev.velrabex.portforwarded.gwts.client;

import dev.velrabex.portforwarded.gwts.client.events.TunnelListener;
import dev.velrabex.portforwarded.gwts.client.events.TunnelStateChangeEvent;
import dev.velrabex.portforwarded.gwts.client.handler.ClientControlHandler;
import dev.velrabex.portforwarded.gwts.client.handler.ClientDataHandler;
import dev.velrabex.portforwarded.gwts.client.internal.ClientState;
import dev.velrabex.portforwarded.gwts.client.internal.HeartbeatHandler;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameDecoder;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PortForwardedClient implements AutoCloseable {

    private final PortForwardedClientConfig config;
    private final ClientState state;
    private final EventLoopGroup eventLoopGroup;
    private final ClientLogger logger;
    /**
     * Copy-on-write lets listeners be added or removed while a notification is running; each
     * notification pass iterates a snapshot.
     */
    private final CopyOnWriteArrayList<TunnelListener> listeners = new CopyOnWriteArrayList<>();
    private ChannelFuture connectFuture;

    /**
     * Used for the reader, writer and all-idle timeouts alike, so 30 seconds with no traffic in a
     * direction raises an idle event.
     */
    private static final int INTERNAL_IDLE_SECONDS = 30;
    private static final int INTERNAL_CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * Fallback when the config has no logger. Debug output is dropped, info and warn go to
     * standard output, and error goes to standard error. Messages are String.format patterns.
     */
    private static final ClientLogger STDOUT_LOGGER = new ClientLogger() {
        @Override public void debug(String msg, Object... args) { }
        @Override public void info(String msg, Object... args) { System.out.println(String.format(msg, args)); }
        @Override public void warn(String msg, Object... args) { System.out.println(String.format(msg, args)); }
        @Override public void error(String msg, Object... args) { System.err.println(String.format(msg, args)); }
    };

    private PortForwardedClient(PortForwardedClientConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        this.logger = config.logger() != null ? config.logger() : STDOUT_LOGGER;
        this.eventLoopGroup = new NioEventLoopGroup();
        // ClientState gets notifyListeners as its callback, so its state events reach the
        // listeners registered here.
        this.state = new ClientState(config, eventLoopGroup, this.logger, this::notifyListeners);
    }

    public static PortForwardedClient create(PortForwardedClientConfig config) {
        return new PortForwardedClient(config);
    }

    public CompletableFuture<Void> connect() {
        CompletableFuture<Void> future = new CompletableFuture<>();

        // A new Bootstrap is built on each call, and connectFuture is overwritten.
        Bootstrap bootstrap = new Bootstrap()
            .group(eventLoopGroup)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, INTERNAL_CONNECT_TIMEOUT_MILLIS)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.config().setAllocator(PooledByteBufAllocator.DEFAULT);
                    // Inbound bytes pass idle detection and the heartbeat handler, are decoded
                    // into frames, and then reach the control and data handlers in that order.
                    // Outbound frames are encoded by GwtsFrameEncoder.
                    ch.pipeline()
                        .addLast(new IdleStateHandler(INTERNAL_IDLE_SECONDS, INTERNAL_IDLE_SECONDS, INTERNAL_IDLE_SECONDS, TimeUnit.SECONDS))
                        .addLast(new HeartbeatHandler())
                        .addLast(new GwtsFrameDecoder())
                        .addLast(new GwtsFrameEncoder())
                        .addLast(new ClientControlHandler(state, logger))
                        .addLast(new ClientDataHandler(state, logger));
                }
            });

        connectFuture = bootstrap.connect(config.serverHost(), config.serverPort());
        connectFuture.addListener(f -> {
            if (f.isSuccess()) {
                // Attaching happens only on success, so on failure ClientState never sees a
                // channel. The returned future completes only after the attach.
                state.attachServerChannel(connectFuture.channel());
                future.complete(null);
            } else {
                // Any connect failure, including the 5000 ms timeout, surfaces as this
                // IllegalStateException.
                future.completeExceptionally(new IllegalStateException("connection failed"));
            }
        });

        return future;
    }

    public CompletableFuture<Tunnel> openTunnel() {
        return state.openTunnel();
    }

    public CompletableFuture<Void> closeTunnel() {
        return state.closeTunnel();
    }

    public CompletableFuture<Void> shutdown() {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Teardown runs whether closing the tunnel succeeds or fails. The result completes right
        // after the graceful shutdown starts, without waiting for the event loop to terminate.
        closeTunnel().whenComplete((ignoredResult, ignoredError) -> {
            eventLoopGroup.shutdownGracefully();
            result.complete(null);
        });
        return result;
    }

    @Override
    public void close() {
        // Returns without waiting for the shutdown future.
        shutdown();
    }

    public void addTunnelListener(TunnelListener listener) {
        // Null listeners are ignored, and a listener already present is not added twice.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeTunnelListener(TunnelListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(TunnelStateChangeEvent event) {
        for (TunnelListener listener : listeners) {
            // A throwing listener is skipped so that later listeners still get the event.
            try { listener.onTunnelStateChanged(event); }
            catch (Throwable ignored) { }
        }
    }
}
