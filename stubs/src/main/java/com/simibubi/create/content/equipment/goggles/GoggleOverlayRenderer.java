// Stand-in for Create: com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer.
package com.simibubi.create.content.equipment.goggles;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The goggle overlay, a GUI layer: while the player wears goggles and looks at a block, the goggle
 * information of the block it stands for is drawn as a tooltip beside the crosshair.
 */
public class GoggleOverlayRenderer {
    public static void renderOverlay(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK || !GogglesItem.isWearingGoggles(mc.player))
            return;
        BlockPos pos = proxiedOverlayPosition(mc.level, hit.getBlockPos());
        List<Component> tooltip = new ArrayList<>();
        if (!(mc.level.getBlockEntity(pos) instanceof IHaveGoggleInformation information)
                || !information.addToGoggleTooltip(tooltip, mc.player.isShiftKeyDown()) || tooltip.isEmpty())
            return;
        graphics.renderComponentTooltip(mc.font, tooltip, mc.getWindow().getGuiScaledWidth() / 2 + 20,
                mc.getWindow().getGuiScaledHeight() / 2);
    }

    /** The block whose information shows for the looked-at position: the block itself. */
    public static BlockPos proxiedOverlayPosition(Level level, BlockPos pos) {
        // This stub always returns the looked-at position, while Create's can hand the overlay to
        // another block that the looked-at one points at.
        return pos;
    }
}
