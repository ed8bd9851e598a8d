/*
 * Routes the shared logger's four levels to the plugin's java.util.logging logger, formatting each
 * template through LogFmt and passing a throwable along when the formatter extracts one.
 */
package dev.velrabex.portforwarded.bukkit;

import dev.velrabex.portforwarded.common.log.AbstractLogger;
import dev.velrabex.portforwarded.common.log.LogFmt;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class SpigotLoggerAdapter extends AbstractLogger {

  private final Logger logger;

  public SpigotLoggerAdapter(Plugin plugin) {
    this.logger = plugin.getLogger();
  }

  @Override
  public void debug(String template, Object... args) {
    // FINE sits below INFO, so these messages appear only if the plugin logger's level is set to
    // admit FINE.
    log(Level.FINE, template, args);
  }

  @Override
  public void info(String template, Object... args) {
    log(Level.INFO, template, args);
  }

  @Override
  public void warn(String template, Object... args) {
    log(Level.WARNING, template, args);
  }

  @Override
  public void error(String template, Object... args) {
    log(Level.SEVERE, template, args);
  }

  private void log(Level level, String template, Object... args) {
    final LogFmt.Formatted f = LogFmt.format(template, args);
    // The throwable overload attaches the stack trace to the log record; without a throwable the
    // plain overload is used.
    if (f.throwable() != null) {
      logger.log(level, f.message(), f.throwable());
    } else {
      logger.log(level, f.message());
    }
  }

}
