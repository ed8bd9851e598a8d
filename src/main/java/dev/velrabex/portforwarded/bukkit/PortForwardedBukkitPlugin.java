/*
 * Bukkit entry point that, on enable, reads the server's bound IP and port, builds the shared
 * tunnel setup around them and starts it; on disable it only logs a message.
 */
package dev.velrabex.portforwarded.bukkit;

import dev.velrabex.portforwarded.common.CommonClass;

import org.bukkit.plugin.java.JavaPlugin;

public class PortForwardedBukkitPlugin extends JavaPlugin {

  private CommonClass commonClass;

  @Override
  public void onEnable() {
    final String ip = getServer().getIp();
    final int port = getServer().getPort();
    commonClass = new CommonClass(new BukkitEnvironment(this), ip, port);
    commonClass.initialize();
  }

  @Override
  public void onDisable() {
    getLogger().info("PortForwarded Bukkit shutting down.");

  }

}
