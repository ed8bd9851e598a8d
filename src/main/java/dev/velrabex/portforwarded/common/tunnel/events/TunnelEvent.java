package dev.velrabex.portforwarded.common.tunnel.events;

/**
 * 隧道事件。
 * 用于将隧道生命周期与控制解耦。
 * Tunnel lifecycle events.
 * Used to decouple tunnel status from control logic.
 */
public sealed interface TunnelEvent permits TunnelOpened, TunnelFailed, TunnelClosed {
    /**
     * TunnelController matches this against primary.name() to filter events.
     */
    String provider();
}
