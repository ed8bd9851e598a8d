// Stand-in for Bukkit's org.bukkit.Server: the address of the Minecraft server it wraps.
package org.bukkit;

import net.minecraft.server.MinecraftServer;

public class Server {
    private final MinecraftServer server;

    public Server(MinecraftServer server) {
        this.server = server;
    }

    public String getIp() {
        return server.getLocalIp();
    }

    public int getPort() {
        return server.getPort();
    }
}
