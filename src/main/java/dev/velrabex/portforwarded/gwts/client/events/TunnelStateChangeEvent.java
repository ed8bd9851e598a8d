/*
 * Immutable event pairing a tunnel with its previous and new state, plus an optional failure
 * cause.
 */
package dev.velrabex.portforwarded.gwts.client.events;

import dev.velrabex.portforwarded.gwts.client.Tunnel;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TunnelStateChangeEvent {

  Tunnel tunnel;
  TunnelState previousState;
  TunnelState state;
  Throwable cause;
}
