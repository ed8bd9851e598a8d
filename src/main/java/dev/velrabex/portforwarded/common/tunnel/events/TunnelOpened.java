package dev.velrabex.portforwarded.common.tunnel.events;

/**
 * 隧道已成功打开。
 * Tunnel successfully opened.
 */
public record TunnelOpened(String provider, String publicAddress)
        implements TunnelEvent {}
