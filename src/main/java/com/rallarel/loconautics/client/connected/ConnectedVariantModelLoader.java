/*
 * Reads a JSON block model that names up to eight part models, fills in every absent part from a
 * fallback, and bakes the parts into one ConnectedVariantModel along with an "along" flag. read
 * builds the location list in a fixed index order. Geometry.resolveParents resolves each entry in
 * that list. bake bakes each entry and passes the results to the constructor by index, so the
 * order built in read and the argument order in bake must stay in step.
 */
package com.rallarel.loconautics.client.connected;

import com.google.gson.JsonDeserializationContext;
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
import net.minecraft.util.GsonHelper;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

/**
 * Loader for connected variant models. Each part is a separate model reference; the baked parts are
 * handed to one {@link ConnectedVariantModel}, which picks between them.
 * <p>
 * Parts, in order: single, start, middle, end, end_long, single_open, end_open, end_long_open.
 * Missing parts fall back to a closed or shorter counterpart.
 */
public class ConnectedVariantModelLoader implements IGeometryLoader<ConnectedVariantModelLoader.Geometry> {

    /**
     * Only these four keys are read by the loop; the remaining four parts are added afterwards,
     * each with its own fallback rule.
     */
    private static final String[] KEYS = { "single", "start", "middle", "end" };

    @Override
    public Geometry read(JsonObject json, JsonDeserializationContext context) {
        // Sized for the four looped keys plus the four parts appended after them, eight entries in
        // all.
        List<ResourceLocation> parts = new ArrayList<>(KEYS.length + 4);
        // "single" is required, because GsonHelper.getAsString throws when the key is absent; its
        // location is also the fallback for start, middle and end.
        ResourceLocation single = ResourceLocation.parse(GsonHelper.getAsString(json, "single"));

        for (String key : KEYS) {
            // The loop also visits "single" itself, so index 0 always holds the same location as
            // single.
            parts.add(json.has(key) ? ResourceLocation.parse(GsonHelper.getAsString(json, key)) : single);
        }

        // A long run defaults to the end part.
        ResourceLocation endLong = parts.get(3);
        // Example: a JSON giving only single and end leaves endLong at the end location, which
        // becomes index 4.
        if (json.has("end_long")) endLong = ResourceLocation.parse(GsonHelper.getAsString(json, "end_long"));
        parts.add(endLong);

        // Open parts fall back to their closed counterparts.
        ResourceLocation singleOpen = openPart(json, "single_open", parts.get(0));
        ResourceLocation endOpen = openPart(json, "end_open", parts.get(3));
        parts.add(singleOpen);
        parts.add(endOpen);
        // Without end_long_open, this slot reuses end_open (index 6), so an open long end then
        // looks like an open short end.
        parts.add(json.has("end_long_open") ? openPart(json, "end_long_open", endLong) : endOpen);

        // The part list is stored as an unmodifiable copy; "along" defaults to false when the key
        // is absent.
        return new Geometry(List.copyOf(parts), GsonHelper.getAsBoolean(json, "along", false));
    }

    private static ResourceLocation openPart(JsonObject json, String key, ResourceLocation closed) {
        return json.has(key) ? ResourceLocation.parse(GsonHelper.getAsString(json, key)) : closed;
    }

    public record Geometry(List<ResourceLocation> parts, boolean along)
            implements IUnbakedGeometry<Geometry> {

        @Override
        public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter, IGeometryBakingContext context) {
            // Fallbacks repeat locations, so the same part model may be resolved more than once
            // here.
            for (ResourceLocation part : parts) {
                modelGetter.apply(part).resolveParents(modelGetter);
            }
        }

        @Override
        public BakedModel bake(IGeometryBakingContext owner, ModelBaker baker,
                                Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState,
                                ItemOverrides overrides) {
            List<BakedModel> baked = new ArrayList<>(parts.size());
            for (ResourceLocation part : parts) {
                // Every part is baked with the same modelState, so all eight variants share this
                // block model's rotation.
                baked.add(baker.bake(part, modelState, spriteGetter));
            }
            // read always produces eight entries, so indices 0 to 7 are all present and map to the
            // part order built there.
            return new ConnectedVariantModel(baked.get(0), baked.get(1), baked.get(2), baked.get(3),
                    baked.get(4), baked.get(5), baked.get(6), baked.get(7), along);
        }
    }
}
