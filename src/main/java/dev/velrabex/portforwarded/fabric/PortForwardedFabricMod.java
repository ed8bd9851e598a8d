/*
 * At mod initialization, reads server.properties from the working directory, takes the bind
 * address and port from it, and passes them with a FabricEnvironment to CommonClass. A missing or
 * unreadable file yields empty properties, so the defaults apply.
 */
package dev.velrabex.portforwarded.fabric;

import dev.velrabex.portforwarded.common.CommonClass;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.ModInitializer;

public class PortForwardedFabricMod implements ModInitializer {
    @Override
    public void onInitialize() {
        Properties properties = loadServerProperties();
        String ip = properties.getProperty("server-ip", "").trim();
        if (ip.isEmpty()) {
            ip = "0.0.0.0";
        }

        int port = 25565;
        try {
            // A missing key parses the default "25565", and a non-numeric value such as "abc"
            // leaves port at 25565.
            port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        } catch (NumberFormatException e) {
            // Keep default if server-port is missing or invalid.
        }

        CommonClass commonClass = new CommonClass(new FabricEnvironment(), ip, port);
        commonClass.initialize();
    }

    private Properties loadServerProperties() {
        Properties props = new Properties();
        Path path = resolveServerPropertiesPath();
        if (Files.isReadable(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                // Ignore malformed or unreadable server.properties.
            }
        }
        return props;
    }

    private Path resolveServerPropertiesPath() {
        // When user.dir is absent or blank, a bare relative path is used instead.
        String dir = System.getProperty("user.dir");
        if (dir != null && !dir.isBlank()) {
            return Path.of(dir).resolve("server.properties");
        }
        return Path.of("server.properties");
    }
}
