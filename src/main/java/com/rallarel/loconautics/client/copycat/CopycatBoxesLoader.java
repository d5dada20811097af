/*
 * Reads a list of boxes in pixel coordinates and a base model location from JSON, and builds a
 * CopycatBoxesModel that wraps the baked base model. The boxes are scaled to block units here,
 * while rotation by the block's model state is applied in the model's constructor.
 */
package com.rallarel.loconautics.client.copycat;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

public class CopycatBoxesLoader implements IGeometryLoader<CopycatBoxesLoader.Geometry> {

    @Override
    public Geometry read(JsonObject json, JsonDeserializationContext context) {
        List<AABB> boxes = new ArrayList<>();
        // Each entry of the "elements" array needs "from" and "to" arrays of three numbers in
        // pixels; for example, from [0,0,0] to [16,8,16] becomes x 0 to 1, y 0 to 0.5, z 0 to 1.
        for (JsonElement entry : json.getAsJsonArray("elements")) {
            JsonObject element = entry.getAsJsonObject();
            JsonArray from = element.getAsJsonArray("from");
            JsonArray to = element.getAsJsonArray("to");
            boxes.add(new AABB(
                    from.get(0).getAsDouble() / 16F, from.get(1).getAsDouble() / 16F, from.get(2).getAsDouble() / 16F,
                    to.get(0).getAsDouble() / 16F, to.get(1).getAsDouble() / 16F, to.get(2).getAsDouble() / 16F));
        }
        // The box list is fixed as an unmodifiable copy, and "base" names the model that is baked
        // as the copycat's original model.
        return new Geometry(List.copyOf(boxes), ResourceLocation.parse(json.get("base").getAsString()));
    }

    public record Geometry(List<AABB> boxes, ResourceLocation base)
            implements IUnbakedGeometry<Geometry> {

        @Override
        public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter, IGeometryBakingContext context) {
            // The base model's parents must be resolved before it can be baked in bake.
            modelGetter.apply(base).resolveParents(modelGetter);
        }

        @Override
        public BakedModel bake(IGeometryBakingContext owner, ModelBaker baker, Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState, ItemOverrides overrides) {
            // The base model is baked with the same modelState that the constructor uses to rotate
            // the boxes, so the two stay aligned.
            return new CopycatBoxesModel(baker.bake(base, modelState), boxes, modelState);
        }
    }
}
