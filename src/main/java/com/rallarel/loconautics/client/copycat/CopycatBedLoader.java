/*
 * Reads a bed's lower height, upper height and side inset from JSON in pixel units, converts them
 * to fractions of a block, and bakes a CopycatBedModel. The particle sprite and item transforms
 * come from the owning model context.
 */
package com.rallarel.loconautics.client.copycat;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.function.Function;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

public class CopycatBedLoader implements IGeometryLoader<CopycatBedLoader.Geometry> {

    @Override
    public Geometry read(JsonObject json, JsonDeserializationContext context) {
        // Defaults are low 2, high 4 and inset 2 pixels, which become 0.125, 0.25 and 0.125 of a
        // block.
        return new Geometry(pixels(json, "low", 2), pixels(json, "high", 4), pixels(json, "inset", 2));
    }

    private static float pixels(JsonObject json, String key, float fallback) {
        // The fallback is divided as well, so JSON values and defaults are both given in pixels;
        // for example, a "high" of 8 becomes 0.5.
        return (json.has(key) ? json.get(key).getAsFloat() : fallback) / 16F;
    }

    public record Geometry(float low, float high, float inset)
            implements IUnbakedGeometry<Geometry> {

        @Override
        public BakedModel bake(IGeometryBakingContext owner, ModelBaker baker, Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState, ItemOverrides overrides) {
            // Only the particle material is resolved at bake time; the faces come at render time
            // from the copied material's model.
            TextureAtlasSprite particle = spriteGetter.apply(owner.getMaterial("particle"));
            return new CopycatBedModel(low, high, inset, particle, owner.getTransforms());
        }
    }
}
