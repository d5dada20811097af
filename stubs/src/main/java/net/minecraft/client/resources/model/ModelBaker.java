// Stand-in for Minecraft client: net.minecraft.client.resources.model.ModelBaker.
package net.minecraft.client.resources.model;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** Bakes other models by name while a model is being baked. */
public interface ModelBaker {
    /**
     * The game's ModelBaker also has getModel.
     */
    BakedModel bake(ResourceLocation location, ModelState state);

    BakedModel bake(ResourceLocation location, ModelState state, Function<Material, TextureAtlasSprite> sprites);
}
