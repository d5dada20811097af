// Stand-in for Minecraft client: net.minecraft.client.resources.model.UnbakedModel.
package net.minecraft.client.resources.model;

public class UnbakedModel {
}
