// Stand-in for the Fabric loader's net.fabricmc.api.EnvType.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
