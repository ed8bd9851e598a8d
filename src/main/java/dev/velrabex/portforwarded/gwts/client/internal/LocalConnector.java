/*
 * Opens one TCP connection to the local service for a single server stream. The new channel gets a
 * LocalToServerRelay bound to the server channel and stream id, so bytes read locally return to
 * the server as DATA frames for that stream. The returned connect future already carries a
 * listener that logs the outcome and, on failure, asks the server to close the stream. Callers add
 * their own listener for everything else.
 */
package dev.velrabex.portforwarded.gwts.client.internal;

import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

final class LocalConnector {

  private LocalConnector() {}

  static ChannelFuture connect(
      EventLoopGroup group,
      InetSocketAddress target,
      Channel serverChannel,
      int streamId,
      ClientLogger logger) {
    Bootstrap bootstrap =
        new Bootstrap()
            .group(group)
            .channel(NioSocketChannel.class)
            .option(
                ChannelOption.TCP_NODELAY,
                true)
            .handler(
                new ChannelInitializer<SocketChannel>() {
                  @Override
                  protected void initChannel
                      (SocketChannel
                          ch) {
                    ch.pipeline()
                        .addLast(
                            new LocalToServerRelay(
                                serverChannel,
                                streamId,
                                logger));
                  }
                });
    ChannelFuture future =
        bootstrap.connect(target);
    future.addListener(
        f -> {
          if (!f.isSuccess()) {
            // Both the log line and the CLOSE_STREAM frame depend on the server connection still
            // being active; otherwise the failure passes silently.
            if (serverChannel.isActive()) {
              logger
                  .debug(
                      "Failed to connect to local endpoint {} stream {} cause {}",
                      target,
                      streamId,
                      f.cause() != null
                          ? f.cause()
                              .getMessage()
                          : "unknown");
              serverChannel.writeAndFlush(
                  new GwtsFrame(
                      GwtsMessageType.CLOSE_STREAM,
                      streamId,
                      serverChannel
                          .alloc()
                          .buffer(0)));
            }
          } else {
            logger
                .debug(
                    "Connected to local endpoint {} for stream {}",
                    target,
                    streamId);
          }
        });
    return future;
  }
}
