// Stand-in for Minecraft: net.minecraft.server.packs.metadata.MetadataSectionSerializer.
package net.minecraft.server.packs.metadata;

public class MetadataSectionSerializer<T> {
}
