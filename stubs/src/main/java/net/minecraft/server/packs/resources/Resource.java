// Stand-in for Minecraft: net.minecraft.server.packs.resources.Resource.
package net.minecraft.server.packs.resources;

public class Resource {
}
