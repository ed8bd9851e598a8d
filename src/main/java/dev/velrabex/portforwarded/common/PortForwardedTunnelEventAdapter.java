/*
 * Translates state changes from the tunnel client into TunnelOpened, TunnelFailed or TunnelClosed
 * events on the shared bus, each tagged with the provider name "portforwarded".
 */
package dev.velrabex.portforwarded.common;

import dev.velrabex.portforwarded.common.tunnel.TunnelEventBus;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelClosed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelFailed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelOpened;
import dev.velrabex.portforwarded.gwts.client.Tunnel;
import dev.velrabex.portforwarded.gwts.client.events.TunnelState;
import dev.velrabex.portforwarded.gwts.client.events.TunnelStateChangeEvent;

public final class PortForwardedTunnelEventAdapter {

  private static final String PROVIDER = "portforwarded";

  private final TunnelEventBus events;

  public PortForwardedTunnelEventAdapter(TunnelEventBus events) {
    this.events = events;
  }

  public void handle(TunnelStateChangeEvent event) {
    final TunnelState state = event.getState();

    // Only ACTIVE, FAILED and CLOSED publish anything; every other state is dropped silently.
    if (state == TunnelState.ACTIVE) {
      events.publish(new TunnelOpened(PROVIDER, safeHostname(event.getTunnel())));
    } else if (state == TunnelState.FAILED) {
      events.publish(new TunnelFailed(PROVIDER, event.getCause()));
    } else if (state == TunnelState.CLOSED) {
      events.publish(new TunnelClosed(PROVIDER, event.getCause()));
    }
  }

  /**
   * Returns "<unknown>" when the tunnel or its hostname is null or hostname() throws, so
   * publishing an opened event never fails on a bad tunnel.
   */
  private static String safeHostname(Tunnel tunnel) {
    try {
      return tunnel != null && tunnel.hostname() != null ? tunnel.hostname() : "<unknown>";
    } catch (Throwable ignored) {
      return "<unknown>";
    }
  }

}
