// Stand-in for NeoForge: net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

public class FMLPaths {
}
