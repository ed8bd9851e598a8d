/*
 * Supplies Forge-specific details to the shared code: the platform name "forge", a "portforwarded"
 * folder under Forge's config directory, and a logger adapter around the Log4j logger given at
 * construction.
 */
package dev.velrabex.portforwarded.forge;

import dev.velrabex.portforwarded.common.Environment;
import dev.velrabex.portforwarded.common.log.AbstractLogger;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.Logger;

public class ForgeEnvironment implements Environment {

    private final Logger logger;

    public ForgeEnvironment(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String platform() {
        return "forge";
    }

    @Override
    public Path configDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve("portforwarded");
    }

    @Override
    public AbstractLogger logger() {
        // A new adapter is built on every call, all wrapping the same Log4j logger.
        return new ForgeLoggerAdapter(logger);
    }
}
