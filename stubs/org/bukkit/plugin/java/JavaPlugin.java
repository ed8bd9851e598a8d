// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: named after its class, data folder plugins/<name>.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    /**
     * The name comes from the class's simple name here, while Bukkit takes it from plugin.yml,
     * which also names the data folder.
     */
    private final String name = getClass().getSimpleName();
    private final File dataFolder = new File("plugins", name);
    private final File configFile = new File(dataFolder, "config.yml");
    private final Server server = new Server(new MinecraftServer());
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration(configFile);
        }
        return config;
    }
}
