/*
 * Starts the current Bukkit plugin, Fabric mod and Forge mod against a local tunnel server and an
 * echo server. Each start must open a tunnel that reaches the echo server and must write its
 * config file. Each test first wipes its config folder, so the start has to create config.yml
 * itself. The last test points the tunnel server's port at nothing and checks that Serveo takes
 * over only where the config allows it.
 */
package dev.velrabex.portforwarded;

import static dev.velrabex.TestNetwork.roundTrip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrabex.LogLines;
import dev.velrabex.TestNetwork;
import dev.velrabex.portforwarded.bukkit.PortForwardedBukkitPlugin;
import dev.velrabex.portforwarded.fabric.PortForwardedFabricMod;
import dev.velrabex.portforwarded.forge.PortForwardedForge;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServeoServer;
import standin.TunnelServer;

/** The current version's starts, called as the launcher calls them, in the tests' working folder. */
class StartsTest {

    private static ServerSocket game;
    private static Channel tunnelServer;

    @BeforeAll
    static void start() throws Exception {
        game = TestNetwork.echoServer();
        Files.writeString(Path.of("server.properties"), "server-port=" + game.getLocalPort() + "\n");
        tunnelServer = TunnelServer.start(0);
        System.setProperty("portforwarded.server.host", "localhost");
        // Only the port changes between tests; the fallback test moves it and puts it back in its
        // finally block.
        System.setProperty("portforwarded.server.port", String.valueOf(TunnelServer.port(tunnelServer)));
    }

    @AfterAll
    static void stop() throws IOException {
        tunnelServer.close();
        game.close();
    }

    private static Path freshConfig(String folder) throws IOException {
        if (Files.exists(Path.of(folder))) {
            try (Stream<Path> files = Files.walk(Path.of(folder))) {
                // Reverse order puts each path after its children, so files and subfolders are
                // deleted before the folder that holds them.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The returned path does not exist yet; the start is expected to create it.
        return Path.of(folder, "config.yml");
    }

    private static void assertTunnelReachesTheGameServer(LogLines log, Path config) throws Exception {
        // The port comes from group 1 of the awaited line; the address names localhost because the
        // tunnel server is local.
        String port = log.await("Tunnel ACTIVE \\[portforwarded\\]: localhost:(\\d+)");
        assertEquals("to the game", roundTrip(Integer.parseInt(port), "to the game"));
        assertTrue(Files.exists(config));
        // A leftover {} would mean a placeholder was logged without its argument.
        assertFalse(log.text().contains("{}"), log.text());
    }

    @Test
    void bukkitPlugin() throws Exception {
        Path config = freshConfig("plugins/PortForwardedBukkitPlugin");
        // Bukkit output is read from the java.util.logging logger of this name; Fabric and Forge
        // output is read from standard error.
        LogLines log = LogLines.of("PortForwardedBukkitPlugin");
        new PortForwardedBukkitPlugin().onEnable();
        assertTunnelReachesTheGameServer(log, config);
    }

    @Test
    void fabricMod() throws Exception {
        Path config = freshConfig("config/portforwarded");
        LogLines log = LogLines.ofStandardError();
        new PortForwardedFabricMod().onInitialize();
        assertTunnelReachesTheGameServer(log, config);
    }

    @Test
    void forgeMod() throws Exception {
        Path config = freshConfig("config/portforwarded");
        LogLines log = LogLines.ofStandardError();
        new PortForwardedForge();
        // Posts ServerStartedEvent on the global event bus with a new MinecraftServer, as happens
        // once a server is up.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(new MinecraftServer()));
        assertTunnelReachesTheGameServer(log, config);
    }

    @Test
    void forgeModLeavesAnIntegratedServerAlone() {
        new PortForwardedForge();
        // A server that is not dedicated, with no local IP and port -1. The test passes as long as
        // posting the event throws nothing.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(new MinecraftServer() {
            @Override
            public boolean isDedicatedServer() {
                return false;
            }

            @Override
            public String getLocalIp() {
                return null;
            }

            @Override
            public int getPort() {
                return -1;
            }
        }));
    }

    @Test
    void withoutTheTunnelServerServeoIsTheFallbackUnlessDisabled() throws Exception {
        SshServer serveo = ServeoServer.start(0);
        System.setProperty("serveo.host", "localhost");
        System.setProperty("serveo.port", String.valueOf(serveo.getPort()));
        // A freshly freed port with nothing listening, so the native tunnel cannot connect.
        System.setProperty("portforwarded.server.port", String.valueOf(TestNetwork.freePort()));
        try {
            Files.createDirectories(freshConfig("plugins/PortForwardedBukkitPlugin").getParent());
            // The Bukkit config turns legacyFallback off and the Fabric folder turns it on, so the
            // two starts are expected to take opposite paths.
            Files.writeString(Path.of("plugins/PortForwardedBukkitPlugin/config.yml"), "legacyFallback: false\n");
            Files.createDirectories(freshConfig("config/portforwarded").getParent());
            Files.writeString(Path.of("config/portforwarded/config.yml"), "legacyFallback: true\n");
            // Both captures are in place before either start, so no early line is missed.
            LogLines disabled = LogLines.of("PortForwardedBukkitPlugin");
            LogLines enabled = LogLines.ofStandardError();
            new PortForwardedBukkitPlugin().onEnable();
            new PortForwardedFabricMod().onInitialize();

            String port = enabled.await("Tunnel ACTIVE \\[serveo\\]: serveo.net:(\\d+)");
            enabled.await("Serveo fallback active");
            assertEquals("to the game", roundTrip(Integer.parseInt(port), "to the game"));
            // await rescans the whole captured text, so this line matches even though the Bukkit
            // start ran first.
            disabled.await("FATAL: Native tunnel unavailable \\(.+\\); fallback disabled");
            // Exactly one SSH session shows that only the start with fallback enabled reached
            // Serveo.
            assertEquals(1, serveo.getActiveSessions().size());
        } finally {
            // Restores the tunnel server's port for the other tests; serveo.host and serveo.port
            // stay set.
            System.setProperty("portforwarded.server.port", String.valueOf(TunnelServer.port(tunnelServer)));
            serveo.stop();
        }
    }
}
