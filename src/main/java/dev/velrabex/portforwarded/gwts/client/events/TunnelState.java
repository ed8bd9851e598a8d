/*
 * Lifecycle states carried in tunnel change events, as previous and new.
 */
package dev.velrabex.portforwarded.gwts.client.events;

public enum TunnelState {
  CREATING,
  ACTIVE,
  CLOSING,
  CLOSED,
  FAILED
}
