// Stand-in for Create: com.simibubi.create.content.redstone.link.LinkRenderer.
package com.simibubi.create.content.redstone.link;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;

/** Shows a link's frequency slots and items; the stand-in finds the link and draws nothing. */
public class LinkRenderer {
    /** Each client tick the slots of the link looked at are outlined. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit))
            return;
        BlockEntityBehaviour.get(mc.level, hit.getBlockPos(), LinkBehaviour.TYPE);
    }

    public static void renderOnBlockEntity(SmartBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer,
                                           int light, int overlay) {
        if (be == null || be.isRemoved())
            return;
        be.getBehaviour(LinkBehaviour.TYPE);
    }
}
