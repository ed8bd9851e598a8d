package dev.velrabex.portforwarded.common.tunnel.events;

/**
 * 隧道建立失败（运行期）。
 * Tunnel failed to establish (runtime).
 */
public record TunnelFailed(String provider, Throwable cause) implements TunnelEvent {}
