// Stand-in for Create: com.simibubi.create.foundation.item.render.PartialItemModelRenderer.
package com.simibubi.create.foundation.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws parts (models) of an item being rendered; item models are not drawn here, so draws are counted. */
public class PartialItemModelRenderer {
    private final ItemStack stack;
    private final ItemDisplayContext transformType;
    private final PoseStack ms;
    private final MultiBufferSource buffer;
    private final int overlay;
    public int drawn;

    public PartialItemModelRenderer(ItemStack stack, ItemDisplayContext transformType, PoseStack ms,
                                    MultiBufferSource buffer, int overlay) {
        this.stack = stack;
        this.transformType = transformType;
        this.ms = ms;
        this.buffer = buffer;
        this.overlay = overlay;
    }

    /**
     * Here the call is only counted and light is ignored, while Create draws the model's quads
     * into the buffer with the stored pose, light and overlay.
     */
    public void render(BakedModel model, int light) {
        drawn++;
    }
}
