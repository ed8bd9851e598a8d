/*
 * Checks when TunnelController opens the fallback tunnel, and checks RetryExecutor's attempt count
 * and the error it throws. The controller gets two AsyncTunnels built from suppliers and a
 * TunnelEventBus, on which the tests publish failures and closes. The primary, named
 * portforwarded, opens with a future that each test supplies; the fallback, named serveo, counts
 * its opens. JUnit makes a new instance per test, so the bus and the counter start fresh.
 */
package dev.velrabex.portforwarded.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.velrabex.portforwarded.common.log.ClientLoggerFactory;
import dev.velrabex.portforwarded.common.tunnel.AsyncTunnel;
import dev.velrabex.portforwarded.common.tunnel.TunnelController;
import dev.velrabex.portforwarded.common.tunnel.TunnelEventBus;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelClosed;
import dev.velrabex.portforwarded.common.tunnel.events.TunnelFailed;
import dev.velrabex.portforwarded.fabric.FabricLoggerAdapter;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class TunnelRulesTest {

  private final ClientLogger logger = ClientLoggerFactory.fromAbstractLogger(new FabricLoggerAdapter());
  private final TunnelEventBus events = new TunnelEventBus();
  /**
   * Counts every fallback open; the tests expect exactly 1, or 0.
   */
  private final AtomicInteger fallbackOpens = new AtomicInteger();

  private TunnelController controller(CompletableFuture<Void> primaryStartup) {
    return new TunnelController(tunnel("portforwarded", () -> primaryStartup),
      tunnel("serveo", () -> {
        fallbackOpens.incrementAndGet();
        return CompletableFuture.completedFuture(null);
      }), true, logger, events);
  }

  private static AsyncTunnel tunnel(String name, Supplier<CompletableFuture<Void>> open) {
    return new AsyncTunnel() {
      @Override
      public String name() {
        return name;
      }

      @Override
      public CompletableFuture<Void> open() {
        return open.get();
      }

      @Override
      public void close() {
      }
    };
  }

  @Test
  void fallbackOpensOnceForAStartupFailureAndARuntimeFailure() {
    // A failed startup followed by a runtime failure of the same primary must still open the
    // fallback only once.
    controller(CompletableFuture.failedFuture(new IllegalStateException("connection failed"))).start();
    events.publish(new TunnelFailed("portforwarded", new IllegalStateException("connection lost")));

    assertEquals(1, fallbackOpens.get());
  }

  @Test
  void fallbackOpensWhenThePrimaryClosesAndIgnoresOtherProviders() {
    // A future that never completes keeps the primary's startup pending, so only the published
    // events can act.
    controller(new CompletableFuture<>()).start();
    // Events naming serveo, even failures, must not open the fallback; only a close of
    // portforwarded does.
    events.publish(new TunnelFailed("serveo", new IllegalStateException("serveo down")));
    events.publish(new TunnelClosed("serveo", null));
    assertEquals(0, fallbackOpens.get());

    events.publish(new TunnelClosed("portforwarded", null));
    assertEquals(1, fallbackOpens.get());
  }

  @Test
  void retryReturnsTheFirstSuccessAndAfterTheLastAttemptThrowsTheLastError() {
    // Traced with 2 attempts: the first call fails and the second returns "open", leaving calls at
    // 2. The second run fails at calls 3 and 4, and the exception that escapes holds the last
    // error, "failure 4", as its cause.
    final RetryExecutor retry = new RetryExecutor(2, 0, logger);
    final AtomicInteger calls = new AtomicInteger();

    assertEquals("open", retry.runWithResult("startup", () -> {
      if (calls.incrementAndGet() == 1) {
        throw new IllegalStateException("not yet");
      }
      return "open";
    }));
    assertEquals(2, calls.get());

    final IllegalStateException failed = assertThrows(IllegalStateException.class,
      () -> retry.run("startup", () -> {
        throw new IllegalStateException("failure " + calls.incrementAndGet());
      }));
    assertEquals("failure 4", failed.getCause().getMessage());
  }
}
