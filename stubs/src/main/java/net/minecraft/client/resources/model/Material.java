// Stand-in for Minecraft client: net.minecraft.client.resources.model.Material.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture on a named atlas, as a model refers to it. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    /**
     * Unlike the game's Material, this defines no equals or hashCode.
     */
    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }
}
