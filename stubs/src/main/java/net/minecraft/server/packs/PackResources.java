// Stand-in for Minecraft: net.minecraft.server.packs.PackResources.
package net.minecraft.server.packs;

public interface PackResources {
    public static class ResourceOutput {
    }
}
