// Stand-in for Minecraft: net.minecraft.server.packs.resources.ResourceMetadata.
package net.minecraft.server.packs.resources;

public class ResourceMetadata {
}
