// Stand-in for the Fabric API's ServerLifecycleEvents: SERVER_STARTED calls its listeners with the started server.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event SERVER_STARTED = new Event();

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public static final class Event {
        private final List<ServerStarted> listeners = new CopyOnWriteArrayList<>();

        public void register(ServerStarted listener) {
            listeners.add(listener);
        }

        public ServerStarted invoker() {
            return server -> listeners.forEach(listener -> listener.onServerStarted(server));
        }
    }
}
