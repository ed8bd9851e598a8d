/*
 * Holds the client-side tunnel state shared by the control and data handlers: the server channel,
 * the current tunnel, its lifecycle state and one entry per forwarded stream. openTunnel asks the
 * server for a tunnel and parks a future. That future completes when the server reports the tunnel
 * created, closed or failed. Each new connection opens a local TCP connection, and DATA for that
 * stream is written to it or queued until it connects. Every state change goes through
 * notifyState, which records the previous state and hands an event to the optional sink.
 */
package dev.velrabex.portforwarded.gwts.client.internal;

import dev.velrabex.portforwarded.gwts.client.PortForwardedClientConfig;
import dev.velrabex.portforwarded.gwts.client.Tunnel;
import dev.velrabex.portforwarded.gwts.client.events.TunnelState;
import dev.velrabex.portforwarded.gwts.client.events.TunnelStateChangeEvent;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;
import dev.velrabex.portforwarded.gwts.core.protocol.StatusInfo;
import dev.velrabex.portforwarded.gwts.core.util.StatusPayloadCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientState {

    private final PortForwardedClientConfig config;
    private final EventLoopGroup eventLoopGroup;
    private final ClientLogger logger;
    private final Consumer<TunnelStateChangeEvent> eventSink;

    /**
     * Set by attachServerChannel when the control connection becomes active; every outgoing frame
     * is written to it.
     */
    private Channel serverChannel;
    /**
     * Maps server stream ids to their local connection context. Entries are added on a new
     * connection, removed by closeLocal and cleared when the tunnel closes.
     */
    private final Map<Integer, StreamContext> localStreams =
            new ConcurrentHashMap<>();
    private volatile Tunnel currentTunnel;
    /**
     * CREATING until the first notifyState call, so the first event reports CREATING as its
     * previous state.
     */
    private volatile TunnelState tunnelState = TunnelState.CREATING;

    /**
     * Only the most recent openTunnel future is kept; a later call replaces it.
     */
    private CompletableFuture<Tunnel> tunnelFuture;

    /**
     * Status sent for every STATUS_QUERY: empty strings and zero for every number.
     */
    private static final StatusInfo EMPTY_STATUS = StatusInfo.builder()
            .motd("")
            .faviconBase64("")
            .versionName("")
            .protocol(0)
            .playersOnline(0)
            .playersMax(0)
            .build();

    public void attachServerChannel(Channel ch) {
        this.serverChannel = ch;
    }

    /**
     * Fails at once when no active server channel is attached. Otherwise it sends OPEN_TUNNEL with
     * the local port as two bytes, e.g. port 8000 as 0x1F 0x40. The returned future is completed
     * later by handleTunnelCreated, handleCloseTunnel or handleFailure.
     */
    public CompletableFuture<Tunnel> openTunnel() {
        CompletableFuture<Tunnel> future = new CompletableFuture<>();
        if (serverChannel == null || !serverChannel.isActive()) {
            future.completeExceptionally(new IllegalStateException("connection not open"));
            return future;
        }
        tunnelFuture = future;
        ByteBuf payload = serverChannel.alloc().buffer(2);
        payload.writeShort(config.localPort());
        serverChannel.writeAndFlush(new GwtsFrame(GwtsMessageType.OPEN_TUNNEL, 0, payload));
        return future;
    }

    public void handleTunnelCreated(String subdomain, String hostname) {
        // The subdomain serves as the tunnel id too.
        Tunnel tunnel = Tunnel.builder()
                .tunnelId(subdomain)
                .subdomain(subdomain)
                .hostname(hostname)
                .build();
        this.currentTunnel = tunnel;
        notifyState(tunnel, TunnelState.ACTIVE, null);
        // Only a still-pending request is completed; the ACTIVE event above is sent either way.
        if (tunnelFuture != null && !tunnelFuture.isDone()) {
            tunnelFuture.complete(tunnel);
        }
    }

    public void handleCloseTunnel() {
        // Closes every local connection and releases its queued buffers before the map is cleared.
        // It then reports CLOSED and fails a still-pending openTunnel.
        localStreams.values().forEach(StreamContext::close);
        localStreams.clear();
        notifyState(currentTunnel, TunnelState.CLOSED, null);
        if (tunnelFuture != null && !tunnelFuture.isDone()) {
            tunnelFuture.completeExceptionally(new IllegalStateException("tunnel closed"));
        }
    }

    public void handleNewConnection(int streamId, ByteBuf initialPayload) {
        InetSocketAddress target = new InetSocketAddress(config.localHost(), config.localPort());
        StreamContext context = new StreamContext(logger);
        // Registered before connecting, so DATA that arrives while the connect is in progress
        // finds the context and is queued instead of dropped.
        localStreams.put(streamId, context);
        ChannelFuture future = LocalConnector.connect(eventLoopGroup, target, serverChannel, streamId, logger);
        future.addListener(f -> {
            if (!f.isSuccess()) {
                // On a failed connect, the first bytes and anything queued are released;
                // LocalConnector's own listener sends CLOSE_STREAM to the server for this case.
                initialPayload.release();
                context.releasePending();
                return;
            }
            Channel localChannel = future.channel();
            context.attach(localChannel);
            // The initial payload is written before the queued data, so the local service gets the
            // bytes in the order the server sent them.
            localChannel.writeAndFlush(initialPayload);
            context.flushPending();
        });
    }

    /**
     * Unknown stream ids are ignored. retain is needed because the calling handler releases its
     * reference after this returns; the write or the queue then owns the new reference.
     */
    public void forwardToLocal(int streamId, ByteBuf payload) {
        StreamContext context = localStreams.get(streamId);
        if (context == null) {
            return;
        }
        Channel ch = context.channel;
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(payload.retain());
        } else {
            context.queue(payload.retain());
            logger.debug("Queued DATA for stream {} (channel not ready)", streamId);
        }
    }

    public void closeLocal(int streamId) {
        // Removed before closing, so later DATA for the same id is ignored.
        StreamContext context = localStreams.remove(streamId);
        if (context != null) {
            context.close();
        }
    }

    /**
     * Tells the server a stream has ended with an empty CLOSE_STREAM frame; nothing is sent if the
     * server connection is not active.
     */
    public void closeStreamRemote(int streamId) {
        if (serverChannel != null && serverChannel.isActive()) {
            serverChannel.writeAndFlush(
                    new GwtsFrame(GwtsMessageType.CLOSE_STREAM, streamId, serverChannel.alloc().buffer(0)));
        }
    }

    /**
     * Replies with EMPTY_STATUS; the request id is written into the payload, while the frame
     * itself uses stream 0.
     */
    public void handleStatusQuery(int requestId) {
        ByteBuf payload = serverChannel.alloc().buffer();
        StatusPayloadCodec.writeResponse(payload, requestId, EMPTY_STATUS);
        serverChannel.writeAndFlush(new GwtsFrame(GwtsMessageType.STATUS_RESPONSE, 0, payload));
    }

    /**
     * The future completes once the CLOSE_TUNNEL write finishes, whether or not it succeeded, or
     * at once without a connection. CLOSING is reported immediately, and CLOSED is reported later
     * by handleCloseTunnel.
     */
    public CompletableFuture<Void> closeTunnel() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (serverChannel != null && serverChannel.isActive()) {
            ByteBuf payload = serverChannel.alloc().buffer(0);
            serverChannel.writeAndFlush(new GwtsFrame(GwtsMessageType.CLOSE_TUNNEL, 0, payload)).addListener(f -> future.complete(null));
        } else {
            future.complete(null);
        }
        notifyState(currentTunnel, TunnelState.CLOSING, null);
        return future;
    }

    /**
     * Blocks the caller until the event loop group, which the local connections also run on, has
     * shut down.
     */
    public void close() {
        if (serverChannel != null) {
            serverChannel.close();
        }
        eventLoopGroup.shutdownGracefully().awaitUninterruptibly();
    }

    public void handleFailure(Throwable cause) {
        notifyState(currentTunnel, TunnelState.FAILED, cause);
        if (tunnelFuture != null && !tunnelFuture.isDone()) {
            // A null cause still fails a pending openTunnel, using a generic exception.
            tunnelFuture.completeExceptionally(cause != null ? cause : new IllegalStateException("tunnel failed"));
        }
    }

    /**
     * Events are delivered synchronously on the calling thread; with a null sink, only the state
     * field changes.
     */
    private void notifyState(Tunnel tunnel, TunnelState newState, Throwable cause) {
        TunnelState previous = tunnelState;
        tunnelState = newState;
        if (eventSink != null) {
            eventSink.accept(TunnelStateChangeEvent.builder()
                    .tunnel(tunnel)
                    .previousState(previous)
                    .state(newState)
                    .cause(cause)
                    .build());
        }
    }

    public Tunnel getCurrentTunnel() {
        return currentTunnel;
    }

    /**
     * Per-stream holder for the local channel and for DATA buffers that arrive before it connects.
     * The synchronized methods keep queueing and draining from interleaving.
     */
    private static final class StreamContext {

        private final Queue<ByteBuf> pending = new ArrayDeque<>();
        private volatile Channel channel;
        private final ClientLogger logger;

        StreamContext(ClientLogger logger) {
            this.logger = logger;
        }

        void attach(Channel channel) {
            this.channel = channel;
        }

        synchronized void queue(ByteBuf buf) {
            pending.add(buf);
            // Flushing right after adding covers a channel that was attached between
            // forwardToLocal's readiness check and this call.
            flushPending();
        }

        synchronized void flushPending() {
            if (channel == null || !channel.isActive()) {
                return;
            }
            ByteBuf buf;
            while ((buf = pending.poll()) != null) {
                channel.writeAndFlush(buf);
            }
        }

        synchronized void releasePending() {
            ByteBuf buf;
            while ((buf = pending.poll()) != null) {
                buf.release();
            }
        }

        /**
         * Closing the channel fires LocalToServerRelay.channelInactive, which sends CLOSE_STREAM
         * to the server for this stream.
         */
        void close() {
            releasePending();
            if (channel != null) {
                channel.close();
            }
        }
    }
}
