// Stand-in for Minecraft client: net.minecraft.client.resources.model.BakedModel.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
