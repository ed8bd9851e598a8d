/*
 * Sends an empty HEARTBEAT frame on stream 0 whenever an idle-state event reaches this handler and
 * the channel is still active. Idle events are consumed here; all other user events are passed on
 * unchanged.
 */
package dev.velrabex.portforwarded.gwts.client.internal;

import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

public class HeartbeatHandler
    extends ChannelInboundHandlerAdapter {

  @Override
  public void userEventTriggered(
      ChannelHandlerContext ctx,
      Object evt) {
    if (evt instanceof IdleStateEvent) {
      if (ctx.channel()
          .isActive()) {
        ctx.channel().writeAndFlush(
            new GwtsFrame(
                GwtsMessageType.HEARTBEAT,
                0,
                ctx.alloc()
                    .buffer(0)));
      }
      return;
    }
    ctx.fireUserEventTriggered(evt);
  }
}
