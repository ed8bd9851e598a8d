// Stand-in for the Fabric loader's net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
