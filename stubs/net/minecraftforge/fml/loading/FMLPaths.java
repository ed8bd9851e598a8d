// Stand-in for Forge's FMLPaths: CONFIGDIR is config/ under the working folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return Path.of(folder).toAbsolutePath();
    }
}
