/*
 * Relays bytes read from one local connection back over the server channel, tagged with its stream
 * id, and tells the server when the local side closes.
 */
package dev.velrabex.portforwarded.gwts.client.internal;

import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

final class LocalToServerRelay extends ChannelInboundHandlerAdapter {

  private final Channel serverChannel;
  private final int streamId;
  private final ClientLogger logger;

  LocalToServerRelay(Channel serverChannel, int streamId, ClientLogger logger) {
    this.serverChannel = serverChannel;
    this.streamId = streamId;
    this.logger = logger;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (msg instanceof ByteBuf buf) {
      logger.debug("Forwarding local->server stream {} bytes {}", streamId, buf.readableBytes());
      // The buffer is not released here; it goes into the DATA frame that the server write takes
      // over.
      serverChannel.writeAndFlush(new GwtsFrame(GwtsMessageType.DATA, streamId, buf));
    } else {
      ReferenceCountUtil.release(msg);
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) {
    logger.debug("Local channel closed for stream {}", streamId);
    // Sent whenever the local channel goes inactive, whether the local service closed it or the
    // client closed it through closeLocal or a tunnel close.
    serverChannel.writeAndFlush(new GwtsFrame(GwtsMessageType.CLOSE_STREAM, streamId, serverChannel.alloc().buffer(0)));
    ctx.fireChannelInactive();
  }
}
