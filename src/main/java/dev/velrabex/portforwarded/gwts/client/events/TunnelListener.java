/*
 * Callback interface that receives each tunnel state change as one event.
 */
package dev.velrabex.portforwarded.gwts.client.events;

@FunctionalInterface
public interface TunnelListener {
  void onTunnelStateChanged(TunnelStateChangeEvent event);
}
