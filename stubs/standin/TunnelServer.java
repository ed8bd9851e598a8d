// Stand-in for the GWTS tunnel server, on the project's own gwts.core codec. Each OPEN_TUNNEL gets a free public
// port, answered by TUNNEL_CREATED(subdomain, "localhost:<port>"); each public connection is a stream
// (NEW_CONNECTION, DATA both ways, CLOSE_STREAM either way); CLOSE_TUNNEL closes the port and its connections.
package standin;

import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameDecoder;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameEncoder;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;
import dev.velrabex.portforwarded.gwts.core.util.RandomUtil;
import dev.velrabex.portforwarded.gwts.core.util.VarInts;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TunnelServer {
    private static final EventLoopGroup GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("gwts-server", true));

    private TunnelServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        Channel server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("GWTS tunnel server listening on port " + port(server));
        server.closeFuture().sync();
    }

    public static Channel start(int port) throws InterruptedException {
        return bind(port, new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new GwtsFrameDecoder(), new GwtsFrameEncoder(), new Session());
            }
        }).sync().channel();
    }

    public static int port(Channel server) {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    private static ChannelFuture bind(int port, ChannelInitializer<SocketChannel> initializer) {
        return new ServerBootstrap().group(GROUP).channel(NioServerSocketChannel.class).childHandler(initializer).bind(port);
    }

    /** One client's control connection, and its tunnel. */
    private static final class Session extends ChannelInboundHandlerAdapter {
        private final Map<Integer, Channel> streams = new ConcurrentHashMap<>();
        private final AtomicInteger nextStream = new AtomicInteger();
        private volatile Channel control;
        private volatile Channel publicPort;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            GwtsFrame frame = (GwtsFrame) msg;
            try {
                switch (frame.messageType()) {
                    case OPEN_TUNNEL -> openTunnel(ctx.channel(), frame.payload().readUnsignedShort());
                    case DATA -> {
                        Channel stream = streams.get(frame.streamId());
                        if (stream != null) {
                            stream.writeAndFlush(frame.payload().retain());
                        }
                    }
                    case CLOSE_STREAM -> {
                        Channel stream = streams.remove(frame.streamId());
                        if (stream != null) {
                            stream.close();
                        }
                    }
                    case CLOSE_TUNNEL -> closeTunnel();
                    default -> { }
                }
            } finally {
                frame.payload().release();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closeTunnel();
        }

        private void openTunnel(Channel control, int localPort) {
            this.control = control;
            bind(0, new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(new PublicConnection(nextStream.incrementAndGet()));
                }
            }).addListener((ChannelFuture bound) -> {
                publicPort = bound.channel();
                String subdomain = RandomUtil.randomSubdomain(8);
                String hostname = "localhost:" + port(publicPort);
                ByteBuf payload = Unpooled.buffer();
                for (String value : new String[] {subdomain, hostname}) {
                    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                    VarInts.writeVarInt(payload, bytes.length);
                    payload.writeBytes(bytes);
                }
                control.writeAndFlush(new GwtsFrame(GwtsMessageType.TUNNEL_CREATED, 0, payload));
                System.out.println("Tunnel " + subdomain + " open: " + hostname + " -> client's local port " + localPort);
            });
        }

        private void closeTunnel() {
            if (publicPort != null) {
                publicPort.close();
            }
            streams.values().forEach(Channel::close);
            streams.clear();
        }

        /** A connection to the tunnel's public port, relayed to the client as one stream. */
        private final class PublicConnection extends ChannelInboundHandlerAdapter {
            private final int streamId;

            PublicConnection(int streamId) {
                this.streamId = streamId;
            }

            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                streams.put(streamId, ctx.channel());
                control.writeAndFlush(new GwtsFrame(GwtsMessageType.NEW_CONNECTION, streamId, Unpooled.EMPTY_BUFFER));
            }

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                control.writeAndFlush(new GwtsFrame(GwtsMessageType.DATA, streamId, (ByteBuf) msg));
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                if (streams.remove(streamId) != null) {
                    control.writeAndFlush(new GwtsFrame(GwtsMessageType.CLOSE_STREAM, streamId, Unpooled.EMPTY_BUFFER));
                }
            }
        }
    }
}
