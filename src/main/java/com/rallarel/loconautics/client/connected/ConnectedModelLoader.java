/*
 * Bakes the connected model from its textures alone. read ignores its JSON, and bake looks up the
 * strip, cap, inner, inner_cap and particle materials by key, then passes the model's transforms
 * through. Keys the model does not define become null sprites before the fallbacks apply.
 */
package com.rallarel.loconautics.client.connected;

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

import org.jetbrains.annotations.Nullable;

public class ConnectedModelLoader implements IGeometryLoader<ConnectedModelLoader.Geometry> {

    @Override
    public Geometry read(JsonObject json, JsonDeserializationContext context) {
        return new Geometry();
    }

    public record Geometry() implements IUnbakedGeometry<Geometry> {
        public BakedModel bake(IGeometryBakingContext context, ModelBaker baker, Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState, ItemOverrides overrides) {
            TextureAtlasSprite strip = sprite(context, spriteGetter, "strip");
            TextureAtlasSprite cap = sprite(context, spriteGetter, "cap");
            TextureAtlasSprite inner = sprite(context, spriteGetter, "inner");
            TextureAtlasSprite innerCap = sprite(context, spriteGetter, "inner_cap");
            TextureAtlasSprite particle = sprite(context, spriteGetter, "particle");
            // The linings fall back to the outer textures, so a model naming only strip and cap
            // still gets inner walls and ceilings. The inner walls use the strip texture and the
            // ceilings use the cap texture.
            if (inner == null) inner = strip;
            if (innerCap == null) innerCap = cap;
            // The particle prefers the strip and falls back to the cap when no strip is given.
            if (particle == null) particle = strip != null ? strip : cap;
            return new ConnectedModel(strip, cap, inner, innerCap, particle, context.getTransforms());
        }

        @Nullable
        private static TextureAtlasSprite sprite(IGeometryBakingContext context, Function<Material, TextureAtlasSprite> spriteGetter, String key) {
            // A key the model does not define yields null rather than a sprite.
            return context.hasMaterial(key) ? spriteGetter.apply(context.getMaterial(key)) : null;
        }
    }
}
