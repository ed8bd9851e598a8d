// Stand-in for the Fabric loader's net.fabricmc.api.DedicatedServerModInitializer.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
