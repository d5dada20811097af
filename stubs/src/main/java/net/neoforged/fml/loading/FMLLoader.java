// Stand-in for NeoForge: net.neoforged.fml.loading.FMLLoader.
package net.neoforged.fml.loading;

public class FMLLoader {
    /** A run counts as production unless the system property fml.production is "false". */
    public static boolean isProduction() {
        return !"false".equals(System.getProperty("fml.production"));
    }
}
