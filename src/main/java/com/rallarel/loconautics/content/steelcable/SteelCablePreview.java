/*
 * Client-side preview for a cable the player is still placing: when a held cable item stores a
 * first connection and the crosshair is on a block, it draws an outline from that first point to
 * the hit. pendingFirst and heldItem both check the main hand first and then the offhand, so they
 * settle on the same stack. The start point is the holder's attachment point, or the block centre
 * when no holder is found, projected out of its sub-level.
 */
package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.client.StrandPreviewOutline;

import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Ghost preview of the strand that would be made, drawn between a pending
 * first connection and the block currently aimed at, together with its range.
 */
@OnlyIn(Dist.CLIENT)
public final class SteelCablePreview {

    private SteelCablePreview() {}

    public static void tickPreview() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // No preview while any screen is open or before the player and level exist.
        if (player == null || level == null || mc.screen != null) return;

        BlockPos first = pendingFirst(player);
        if (first == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;

        // The cast in heldItem depends on pendingFirst having returned a position, which means one
        // of the hands holds a SteelCableItem.
        SteelCableItem item = heldItem(player);
        SteelCableHolder firstHolder = SteelCableItem.getHolder(level, first);
        Vec3 firstPoint = Sable.HELPER.projectOutOfSubLevel(level, firstHolder != null
                ? firstHolder.getAttachmentPoint()
                : Vec3.atCenterOf(first));
        // The label follows the cable type: fluid-carrying types use "HoseLink", all others
        // "SteelCable". The final flag marks the target valid only if it accepts an attachment and
        // is not the first block itself.
        StrandPreviewOutline.draw(level, item.cableType().carriesFluid() ? "HoseLink" : "SteelCable",
                firstPoint, hit.getLocation(), hit.getBlockPos(), item.maxRange(),
                item.isValidAttachment(level, hit.getBlockPos())
                        && !hit.getBlockPos().equals(first));
    }

    @Nullable
    private static BlockPos pendingFirst(LocalPlayer player) {
        BlockPos main = heldFirst(player.getMainHandItem());
        return main != null ? main : heldFirst(player.getOffhandItem());
    }

    private static SteelCableItem heldItem(LocalPlayer player) {
        ItemStack main = player.getMainHandItem();
        // If the main hand stores no first connection, the offhand stack is used, because that is
        // where pendingFirst found one.
        return (SteelCableItem) (heldFirst(main) != null ? main : player.getOffhandItem()).getItem();
    }

    @Nullable
    private static BlockPos heldFirst(ItemStack stack) {
        // A stack that is not a cable item gives null, as does a cable item with no stored first
        // connection.
        return stack.getItem() instanceof SteelCableItem
                ? stack.get(SteelCableItem.firstConnection())
                : null;
    }
}
