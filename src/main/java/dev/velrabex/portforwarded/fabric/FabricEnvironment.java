/*
 * Supplies the Fabric platform name and a "portforwarded" folder inside Fabric's config directory.
 * It also supplies a logger adapter, building a new one on each logger() call.
 */
package dev.velrabex.portforwarded.fabric;

import dev.velrabex.portforwarded.common.Environment;
import dev.velrabex.portforwarded.common.log.AbstractLogger;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class FabricEnvironment implements Environment {
    @Override
    public String platform() {
        return "fabric";
    }

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve("portforwarded");
    }

    @Override
    public AbstractLogger logger() {
        return new FabricLoggerAdapter();
    }
}
