/*
 * Bukkit plugin entry that, when enabled, builds the tunnel rule list from config and runs
 * tunnelling before onEnable returns. The main rule pairs the configured external port with the
 * server's own port and is placed first in the list.
 */
package dev.velrabex.portforwarded_bukkit;

import dev.velrabex.portforwarded.Common;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PortForwarded extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();

        Common common = new Common("Bukkit", new BukkitLogger(this));
        String mainForwardingRule = getConfig().getInt("mainForwardingRule") + ":" + getServer().getPort();
        List<String> additionalForwardingRules = getConfig().getStringList("additionalForwardingRules");
        additionalForwardingRules.add(0, mainForwardingRule);
        common.processTunnels(additionalForwardingRules);
    }

    @Override
    public void onDisable() {}
}
