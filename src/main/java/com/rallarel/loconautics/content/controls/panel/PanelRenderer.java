/*
 * Draws every occupied slot of a panel block. For each of the four slots that holds a part, it
 * reads the slot's animation value at the partial tick and pushes a pose. It then turns the pose
 * to the panel's face through applyPartTransform and moves it to the slot's spot. It passes the
 * part to the renderer for its kind, draws any glass over it and pops the pose. placePanel is
 * public and static, so other code can rotate a pose the same way.
 */
package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPartRenderer;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugePartRenderer;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panellever.LeverPartRenderer;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPartRenderer;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

/// Renders every placed part of a panel, each posed by its own animation.
public class PanelRenderer<T extends PanelBlockEntity> implements BlockEntityRenderer<T> {

    /**
     * The context is not kept, since all drawing goes through static part renderers.
     */
    public PanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(T panel, float partialTick, PoseStack ms, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = panel.getBlockState();
        for (PanelSlot slot : PanelSlot.values()) {
            PanelPart part = panel.getPart(slot);
            // Empty slots are skipped before any pose is pushed, which keeps every push matched by
            // the pop at the end of the loop.
            if (part == null) continue;
            // The slot's animation is sampled at partialTick, so motion between ticks stays
            // smooth.
            float animation = panel.animation(slot).getValue(partialTick);
            // Each slot gets its own pose, so one part's translation never adds onto the next
            // slot's.
            ms.pushPose();
            applyPartTransform(ms, state);
            // Offsets are in sixteenths of a block. Uncentered, TOP_LEFT uses (8, 8), which moves
            // half a block on both axes, and BOTTOM_RIGHT stays at (0, 0). A centered panel uses
            // (4, 4) for every slot.
            float offX = panel.isCentered() ? 4f : slot.modelX;
            float offZ = panel.isCentered() ? 4f : slot.modelZ;
            ms.translate(offX / 16F, 0.0F, offZ / 16F);
            // A part that matches none of the cases draws nothing here, but it still gets its
            // glass below.
            switch (part) {
                case GaugeBlockEntity.Gauge gauge -> GaugePartRenderer.render(gauge, panel, slot, animation, partialTick, ms, buffers, packedLight, state);
                case ValvePart valve -> ValvePartRenderer.render(animation, ms, buffers,
                    packedLight, state, valve.wheelColor());
                case ButtonPart button -> ButtonPartRenderer.render(animation, ms, buffers,
                    packedLight, state, button.body(), button.capColor(), button.style(), button.shownOptions(),
                    panel.bulbGlow(slot, partialTick));
                case LeverPart lever -> LeverPartRenderer.render(animation, ms, buffers,
                    packedLight, state, lever.body(), lever.knobColor(), lever.style(), lever.shownOptions(),
                    panel.bulbGlow(slot, partialTick));
                case SwitchPart flip -> SwitchPartRenderer.render(animation, ms, buffers,
                    packedLight, state, flip.body(), flip.knobColor(), flip.style(), flip.shownOptions(),
                    panel.bulbGlow(slot, partialTick));
                default -> {}
            }
            // The glass is drawn in the same pose as the part, so it follows the slot offset and
            // the panel rotation.
            PanelGlass glass = part.glass();
            if (glass != null)
                PanelGlassRenderer.render(glass, panel.glassAngle(slot), ms, buffers, packedLight, state);
            ms.popPose();
        }
    }

    /// Hook for renderers that attach the parts differently.
    protected void applyPartTransform(PoseStack ms, BlockState state) {
        placePanel(ms, state);
    }

    /// Rotates the pose to match the panel's attached face and facing.
    public static void placePanel(PoseStack ms, BlockState state) {
        AttachFace face = state.getValue(PanelBlock.FACE);
        Direction facing = state.getValue(PanelBlock.FACING);
        // Pitch by mount: a wall panel tips 90 degrees, a ceiling panel flips 180 degrees and a
        // floor panel stays flat.
        int x = face == AttachFace.WALL ? 90 : face == AttachFace.CEILING ? 180 : 0;
        // The 2D data value runs south 0, west 1, north 2, east 3. With the +2, north gives 0 and
        // south gives 180, and a ceiling adds 180 more. East on a ceiling gives 90 + 180 = 270,
        // which wrapDegrees turns into -90, so the applied yaw is 90.
        int yaw = (facing.get2DDataValue() + 2) % 4 * 90 + (face == AttachFace.CEILING ? 180 : 0);
        // Both rotations pivot on the block centre, and the last translate moves the origin back
        // to the corner.
        ms.translate(.5, .5, .5);
        ms.mulPose(Axis.YP.rotationDegrees(-Mth.wrapDegrees(yaw)));
        ms.mulPose(Axis.XP.rotationDegrees(-x));
        ms.translate(-.5, -.5, -.5);
    }

}
