// Stand-in for Minecraft: net.minecraft.server.packs.repository.Pack.
package net.minecraft.server.packs.repository;

public class Pack {
    public static class Metadata {
    }
    public static class Position {
    }
    public static class ResourcesSupplier {
    }
}
