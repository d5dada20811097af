// Stand-in for Minecraft client: net.minecraft.client.renderer.ItemModelShaper.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.Item;

/** The baked model of each item; no model is baked here, so an item has none until one is put. */
public class ItemModelShaper {
    private final Map<Item, BakedModel> models = new HashMap<>();

    public BakedModel getItemModel(Item item) {
        // Null for an item without a model here; the real shaper gives the missing model instead.
        return models.get(item);
    }
}
