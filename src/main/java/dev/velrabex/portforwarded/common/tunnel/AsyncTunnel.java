package dev.velrabex.portforwarded.common.tunnel;

import java.util.concurrent.CompletableFuture;

/**
 * 隧道传输的异步抽象。
 * 不确定实现是阻塞还是异步时使用。
 * A fully asynchronous tunnel boundary.
 *
 * Used when implementation may be blocking or non-blocking internally.
 */
public interface AsyncTunnel {
    /**
     * 隧道提供者名称。
     * Provider name for diagnostics.
     */
    String name();
    /**
     * 异步建立隧道。
     * Open the tunnel asynchronously.
     */
    CompletableFuture<Void> open();
    /**
     * 同步关闭隧道。
     * Close the tunnel synchronously.
     */
    void close();
}
