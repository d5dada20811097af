// Stand-in for NeoForge: net.neoforged.fml.loading.FMLEnvironment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side this process runs as; the loader sets it before the mods are built. */
public class FMLEnvironment {
    /**
     * Mutable here; final in NeoForge.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
