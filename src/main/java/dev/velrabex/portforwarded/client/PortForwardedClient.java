/*
 * Client-side Fabric entrypoint that the loader calls at client startup; its initializer is empty,
 * so no client-only setup runs.
 */
package dev.velrabex.portforwarded.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PortForwardedClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
	}
}
