// Stand-in for NeoForge: net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game folder is the working directory; the config folder lies inside it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of("").toAbsolutePath().resolve(relative);
    }
}
