// Stand-in for Minecraft client: net.minecraft.client.resources.model.UnbakedModel.
package net.minecraft.client.resources.model;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** A model as read from its JSON file, before its parents are resolved and it is baked. */
public interface UnbakedModel {
    void resolveParents(Function<ResourceLocation, UnbakedModel> resolver);
}
