// Stand-in for Create: com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer.
package com.simibubi.create.foundation.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** An item renderer that draws its item in parts through a PartialItemModelRenderer. */
public abstract class CustomRenderedItemModelRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Nothing in this stub calls this method, since renderByItem is not overridden, while in
     * Create renderByItem builds the PartialItemModelRenderer and passes it here.
     */
    protected abstract void render(ItemStack stack, CustomRenderedItemModel model, PartialItemModelRenderer renderer,
                                   ItemDisplayContext transformType, PoseStack ms, MultiBufferSource buffer, int light,
                                   int overlay);
}
