/*
 * Renders a bogey item by handing its stored BogeyChoice to the chosen style's own renderer. It
 * reads the choice from the stack, builds a small data tag that carries the style key the way a
 * placed bogey does, shifts to the block centre, and draws the chosen size at rest.
 */
package com.rallarel.loconautics.content.casingpicker;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModel;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;
import com.simibubi.create.foundation.item.render.PartialItemModelRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws a bogey item as the bogey it places: the style and size of the stack's {@link BogeyChoice},
 * through the style's own bogey renderer, so a Railways style shows as that style. The item
 * model's display transforms scale and place it; the bogey stands still, wheels unturned.
 */
@OnlyIn(Dist.CLIENT)
public class BogeyItemRenderer extends CustomRenderedItemModelRenderer {

    @Override
    protected void render(ItemStack stack, CustomRenderedItemModel model, PartialItemModelRenderer renderer,
            ItemDisplayContext transformType, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        // The choice supplies both the style whose renderer runs and the size it is asked to draw.
        BogeyChoice choice = BogeyItem.choiceOf(stack);
        // The same style key a placed bogey's data carries, for renderers that read it.
        CompoundTag bogeyData = new CompoundTag();
        // The key is the style's id as a string, matching what a placed bogey block entity stores
        // under BOGEY_STYLE_KEY.
        bogeyData.putString(AbstractBogeyBlockEntity.BOGEY_STYLE_KEY, choice.style().id.toString());

        // The push and pop pair keeps the centring translate from leaking into whatever the item
        // pipeline draws next.
        ms.pushPose();
        // Bogey renderers draw about the middle of their block, as the block entity renderer
        // centres them; the item model's space is that block.
        ms.translate(0.5f, 0.5f, 0.5f);
        // The zero wheel angle keeps the wheels at rest, and the partial tick comes from the
        // global animation clock.
        choice.style().render(choice.size(), AnimationTickHolder.getPartialTicks(), ms, buffer, light, overlay,
                0f, bogeyData, false);
        ms.popPose();
    }
}
