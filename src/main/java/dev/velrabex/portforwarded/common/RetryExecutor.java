/*
 * Runs an action synchronously up to a fixed number of times, sleeping a fixed delay between
 * failures, and throws IllegalStateException wrapping the last error once every attempt has
 * failed.
 */
package dev.velrabex.portforwarded.common;

import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class RetryExecutor {

  private final int maxAttempts;
  private final long delayMillis;
  private final ClientLogger logger;

  public RetryExecutor(int maxAttempts, long delayMillis, ClientLogger logger) {
    // Clamps inputs: at least one attempt and at least 250 ms delay, so new RetryExecutor(0, 100,
    // log) still tries once and would wait 250 ms between retries.
    this.maxAttempts = Math.max(1, maxAttempts);
    this.delayMillis = Math.max(250L, delayMillis);
    this.logger = logger;
  }

  public void run(String actionName, Runnable action) {
    runWithResult(actionName, () -> {
      action.run();
      return null;
    });
  }

  public <T> T runWithResult(String actionName, Supplier<T> action) {
    Throwable lastError = null;

    // Every Throwable, Errors included, counts as a failed attempt. With 10 attempts and 2000 ms,
    // a persistent failure blocks the calling thread for about 18 s across 9 sleeps.
    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
      try {
        return action.get();
      } catch (Throwable t) {
        lastError = t;
        logger.warn("{} failed (attempt {}/{}): {}", actionName, attempt, maxAttempts, rootMessage(t));

        if (attempt < maxAttempts) {
          sleep();
        }
      }
    }

    logger.error("{} failed after {} attempts", actionName, maxAttempts);
    throw new IllegalStateException(actionName + " failed after retries", lastError);
  }

  private void sleep() {
    try {
      TimeUnit.MILLISECONDS.sleep(delayMillis);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Walks to the deepest cause and uses its message, or its class name if it has none.
   */
  private static String rootMessage(Throwable t) {
    Throwable cur = t;
    while (cur.getCause() != null) {
      cur = cur.getCause();
    }
    return cur.getMessage() != null ? cur.getMessage() : cur.getClass().getSimpleName();
  }

}
