// Stand-in for Minecraft: net.minecraft.server.packs.metadata.pack.PackMetadataSection.
package net.minecraft.server.packs.metadata.pack;

public class PackMetadataSection {
}
