// Stand-in for Minecraft client: net.minecraft.client.resources.model.ModelResourceLocation, a model's id with its variant ("inventory" for items, block-state properties for blocks).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
