// Stand-in for Minecraft's dedicated server: its address, read from server.properties in the working folder;
// method_3756 is the port getter under its Fabric (intermediary) name.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class MinecraftServer {
    private final Properties properties = new Properties();

    public MinecraftServer() {
        Path path = Path.of("server.properties");
        if (Files.isReadable(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getLocalIp() {
        return properties.getProperty("server-ip", "").trim();
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565").trim());
    }

    /**
     * Always true here, while Minecraft's integrated server gives false.
     */
    public boolean isDedicatedServer() {
        return true;
    }

    public int method_3756() {
        return getPort();
    }
}
