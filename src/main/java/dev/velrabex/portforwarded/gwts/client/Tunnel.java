/*
 * Immutable tunnel description with fluent accessors, delivered by openTunnel's future.
 */
package dev.velrabex.portforwarded.gwts.client;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class Tunnel {
    String tunnelId;
    String subdomain;
    String hostname;
}
