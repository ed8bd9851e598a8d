// Stand-in for the Minecraft server that loads plug-ins and mods (Bukkit/Spigot, Fabric, Forge), in the working
// folder: constructs each start class named on the command line and calls what its host calls, then, as the server
// has started, SERVER_STARTED and ServerStartedEvent; runs until stopped.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws ReflectiveOperationException, InterruptedException {
        List<JavaPlugin> plugins = new ArrayList<>();
        // Hooks run class by class; Fabric runs every onInitialize before any onInitializeServer.
        for (String name : args) {
            Object start = Class.forName(name).getConstructor().newInstance();
            if (start instanceof JavaPlugin plugin) {
                plugin.onEnable();
                plugins.add(plugin);
            }
            if (start instanceof ModInitializer mod) {
                mod.onInitialize();
            }
            if (start instanceof DedicatedServerModInitializer mod) {
                mod.onInitializeServer();
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> plugins.forEach(JavaPlugin::onDisable)));

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Thread.currentThread().join();
    }
}
