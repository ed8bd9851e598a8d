/*
 * Mod entry point that subscribes itself to the Forge event bus and starts the shared CommonClass
 * once a server has finished starting. It only does this for dedicated servers, passing the
 * server's bind address and port.
 */
package dev.velrabex.portforwarded.forge;

import dev.velrabex.portforwarded.common.CommonClass;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(PortForwardedForge.MOD_ID)
public class PortForwardedForge
{
    public static final String MOD_ID = "portforwarded";
    private static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    private CommonClass common;

    public PortForwardedForge()
    {
        // Without this registration, onServerStarted is never invoked and CommonClass is never
        // created.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        MinecraftServer s = event.getServer();
        // Integrated servers return before CommonClass is created, so the common field stays null.
        if (!s.isDedicatedServer()) {
            return;
        }
        String ip = s.getLocalIp().isEmpty() ? "0.0.0.0" : s.getLocalIp();
        int port = s.getPort();

        this.common = new CommonClass(new ForgeEnvironment(LOGGER), ip, port);
        this.common.initialize();
    }
}
