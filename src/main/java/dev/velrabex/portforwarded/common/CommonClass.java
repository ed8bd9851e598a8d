/*
 * Wires the platform-independent tunnel setup: it loads config, creates a client for the remote
 * tunnel server, routes the client's state changes onto an event bus that a logger listens on, and
 * builds a controller over a primary strategy and a Serveo fallback. Both strategies and the start
 * call share one daemon single-thread executor, so their queued work runs in order off the
 * caller's thread and does not keep the JVM alive. The constructor only assembles objects; nothing
 * connects until initialize is called.
 */
package dev.velrabex.portforwarded.common;

import dev.velrabex.portforwarded.common.config.Config;
import dev.velrabex.portforwarded.common.config.ConfigKey;
import dev.velrabex.portforwarded.common.log.ClientLoggerFactory;
import dev.velrabex.portforwarded.common.tunnel.AsyncTunnel;
import dev.velrabex.portforwarded.common.tunnel.PortForwardedTunnelStrategy;
import dev.velrabex.portforwarded.common.tunnel.ServeoTunnelStrategy;
import dev.velrabex.portforwarded.common.tunnel.TunnelController;
import dev.velrabex.portforwarded.common.tunnel.TunnelEventBus;
import dev.velrabex.portforwarded.gwts.client.PortForwardedClient;
import dev.velrabex.portforwarded.gwts.client.PortForwardedClientConfig;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CommonClass {

  /**
   * Guards initialize so the controller is started at most once per instance.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);

  private final ClientLogger logger;
  private final TunnelController controller;
  private final ExecutorService executor;

  public CommonClass(Environment env, String host, int port) {
    this.logger = ClientLoggerFactory.fromAbstractLogger(env.logger());
    // Names the thread after the platform, e.g. "portforwarded-bukkit".
    this.executor = Executors.newSingleThreadExecutor(r -> {
      final Thread t = new Thread(r, "portforwarded-" + env.platform());
      t.setDaemon(true);
      return t;
    });

    final Config config = new Config(env, logger);

    // Legacy fallback toggle
    final boolean fallbackEnabled = config.get(ConfigKey.LEGACY_FALLBACK);
    if (fallbackEnabled) {
      logger.info("Legacy fallback is enabled, though not guaranteed to work.");
    }

    // Host and port of the tunnel server come from the system properties portforwarded.server.host
    // and portforwarded.server.port when set, otherwise from the defaults shown.
    PortForwardedClient client = PortForwardedClient.create(PortForwardedClientConfig.builder()
      .serverHost(System.getProperty("portforwarded.server.host", "tunnel-server.example"))
      .serverPort(Integer.getInteger("portforwarded.server.port", 7000))
      .localHost(host)
      .localPort(port)
      .logger(logger)
      .build());

    // Up to 10 attempts with 2000 ms between them, shared by both strategies.
    RetryExecutor retry = new RetryExecutor(10, 2000, logger);

    // Centralized event infra
    TunnelEventBus events = new TunnelEventBus();
    // The instance is not stored; it stays reachable only through the bus subscription its
    // constructor registers.
    new TunnelEventLogger(events, logger);

    PortForwardedTunnelEventAdapter adapter = new PortForwardedTunnelEventAdapter(events);
    client.addTunnelListener(adapter::handle);

    AsyncTunnel primary = new PortForwardedTunnelStrategy(
      events, client, retry, logger, host, port, executor
    );

    AsyncTunnel fallback = new ServeoTunnelStrategy(
      events, retry, logger, host, port, executor
    );

    this.controller = new TunnelController(primary, fallback, fallbackEnabled, logger, events);
  }

  public void initialize() {
    logger.info("By using PortForwarded, you agree to the Terms of Service: https://tunnel-server.example/tos");

    // A second call still logs the terms notice above, then warns and returns without starting the
    // controller again.
    if (!started.compareAndSet(false, true)) {
      logger.warn("Already started");
      return;
    }

    // Returns at once; controller.start runs on the single executor thread.
    CompletableFuture.runAsync(controller::start, executor);
  }
}
