/*
 * Adapts a Bukkit plugin to the shared Environment contract, taking the config directory from the
 * plugin's data folder and logging through the plugin's own logger.
 */
package dev.velrabex.portforwarded.bukkit;

import dev.velrabex.portforwarded.common.Environment;
import dev.velrabex.portforwarded.common.log.AbstractLogger;

import java.nio.file.Path;

import org.bukkit.plugin.Plugin;

public final class BukkitEnvironment implements Environment {

  private final Plugin plugin;

  public BukkitEnvironment(Plugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public String platform() {
    return "bukkit";
  }

  @Override
  public Path configDirectory() {
    return plugin.getDataFolder().toPath();
  }

  @Override
  public AbstractLogger logger() {
    // Builds a new adapter on each call rather than caching one.
    return new SpigotLoggerAdapter(plugin);
  }
}
