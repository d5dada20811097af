// Stand-in for NeoForge: net.neoforged.fml.loading.FMLLoader.
package net.neoforged.fml.loading;

public class FMLLoader {
}
