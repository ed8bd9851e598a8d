/*
 * Fabric dedicated-server entry that reads config.yml during initialization and defers tunnelling
 * until the server has started, because the internal port is read from the running server object.
 */
package dev.velrabex.portforwarded_fabric;

import dev.velrabex.portforwarded.Common;
import dev.velrabex.portforwarded_fabric.config.ConfigUtil;
import dev.velrabex.portforwarded_fabric.config.YAMLConfig;

import java.io.File;
import java.util.List;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public class PortForwarded implements DedicatedServerModInitializer {

    public static final String MOD_ID = "PortForwarded";
    private static YAMLConfig config;
    private static final ConfigUtil configUtil = new ConfigUtil(MOD_ID);

    @Override
    public void onInitializeServer() {
        File oldConfigFolder = new File(System.getProperty("user.dir") + "/config/portforwarded");
        if (oldConfigFolder.exists()) oldConfigFolder.delete();

        // The cast relies on loadConfig building a YAMLConfig for the YAML filetype.
        config = (YAMLConfig) configUtil.getConfig("config.yml", ConfigUtil.Filetype.YAML, ConfigUtil.PathType.RELATIVE);

        Common common = new Common("Fabric", new FabricLogger());
        int mainForwardingExternal = config.getInt("mainForwardingRule");
        List<String> additionalForwardingRules = config.getStringList("additionalForwardingRules");

        // The callback captures the values read above, so config edits made after initialization
        // are not seen.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (server == null) {
                throw new RuntimeException("Server is null!");
            }
            // Builds "external:internal" from the configured port and the value of
            // server.method_3756(), e.g. "0:25565", then puts it ahead of the additional rules.
            String mainForwardingRule = mainForwardingExternal + ":" + server.method_3756();
            additionalForwardingRules.addFirst(mainForwardingRule);
            common.processTunnels(additionalForwardingRules);
        });
    }

}
