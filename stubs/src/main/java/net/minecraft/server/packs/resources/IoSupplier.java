// Stand-in for Minecraft: net.minecraft.server.packs.resources.IoSupplier.
package net.minecraft.server.packs.resources;

public class IoSupplier<T> {
}
