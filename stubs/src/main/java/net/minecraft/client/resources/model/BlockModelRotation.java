// Stand-in for Minecraft client: net.minecraft.client.resources.model.BlockModelRotation.
package net.minecraft.client.resources.model;

public class BlockModelRotation {
}
