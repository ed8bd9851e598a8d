/*
 * Subscribes to the tunnel event bus on construction and logs each event at a level matching its
 * kind: info for opened, error for failed, warn for closed, debug for any other event type.
 */
package dev.velrabex.portforwarded.common;

import dev.velrabex.portforwarded.common.tunnel.TunnelEventBus;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelClosed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelEvent;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelFailed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelOpened;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

public final class TunnelEventLogger {

  private final ClientLogger logger;

  public TunnelEventLogger(TunnelEventBus events, ClientLogger logger) {
    this.logger = logger;
    events.subscribe(this::log);
  }

  private void log(TunnelEvent event) {
    // Record deconstruction patterns pull out the components; the default branch covers any other
    // TunnelEvent and uses only provider().
    switch (event) {
      case TunnelOpened(String provider, String publicAddress) ->
        logger.info("Tunnel ACTIVE [{}]: {}", provider, publicAddress);

      case TunnelFailed(String provider, Throwable cause) ->
        logger.error("Tunnel FAILED [{}]: {}", provider, rootMessage(cause));

      case TunnelClosed(String provider, Throwable cause) -> {
        // A null cause logs a bare closed line instead of a "<unknown>" reason.
        if (cause == null) {
          logger.warn("Tunnel CLOSED [{}]", provider);
        } else {
          logger.warn("Tunnel CLOSED [{}]: {}", provider, rootMessage(cause));
        }
      }

      default ->
        logger.debug("Tunnel event [{}]: {}", event.provider(), event.getClass().getSimpleName());
    }
  }

  /**
   * Unlike RetryExecutor's version this accepts null, returning "<unknown>"; otherwise it gives
   * the deepest cause's message or its class name.
   */
  private static String rootMessage(Throwable t) {
    if (t == null) return "<unknown>";
    Throwable cur = t;
    while (cur.getCause() != null) cur = cur.getCause();
    return cur.getMessage() != null ? cur.getMessage() : cur.getClass().getSimpleName();
  }

}
