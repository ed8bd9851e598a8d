package dev.velrabex.portforwarded.common.tunnel.events;

/**
 * 隧道在建立后关闭（运行期）。
 * 用于识别运行期中断。
 * Tunnel closed after being established (runtime).
 *
 * Used to detect runtime tunnel termination.
 */
public record TunnelClosed(String provider, Throwable cause) implements TunnelEvent {}
