/*
 * Takes over Create's link rendering for Redstone Links whose block state PanelLink reports as a
 * panel. At the head of renderOnBlockEntity it draws a panel receiver partial model, picking the
 * powered or unpowered variant. The model is turned by per-facing pitch and yaw angles from two
 * static tables. It then cancels, so Create's own drawing is skipped. At the head of the static
 * tick it cancels the rest of LinkRenderer.tick whenever the client's crosshair rests on a panel
 * block. The static initializer fills both tables once, before either hook can read them.
 */
package com.rallarel.loconautics.mixin.client.link;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.controls.panel.PanelLink;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.redstone.link.LinkRenderer;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders Redstone Links that belong to a panel with the panel receiver model instead of the regular link renderer, and
 * suppresses the link frequency boxes while such a link is targeted.
 */
@Mixin(value = LinkRenderer.class, remap = false)
public abstract class LinkRendererPanelMixin {

    /**
     * Both tables are indexed by Direction.ordinal(), with one slot per direction, and hold angles
     * in degrees.
     */
    private static final int[] LOCONAUTICS$PITCH = new int[6];
    private static final int[] LOCONAUTICS$YAW = new int[6];

    static {
        // Each facing gets a pitch and then a yaw. For example, NORTH gets pitch 270 and yaw 180,
        // so the render hook rotates by -180 about Y and by -270 about X.
        loconautics$rotation(Direction.UP, 0, 180);
        loconautics$rotation(Direction.DOWN, 180, 180);
        loconautics$rotation(Direction.NORTH, 270, 180);
        loconautics$rotation(Direction.SOUTH, 270, 0);
        loconautics$rotation(Direction.EAST, 270, 270);
        loconautics$rotation(Direction.WEST, 270, 90);
    }

    /**
     * Writes both angles under the same ordinal, which keeps the two tables in step.
     */
    private static void loconautics$rotation(final Direction facing, final int pitch, final int yaw) {

        LOCONAUTICS$PITCH[facing.ordinal()] = pitch;
        LOCONAUTICS$YAW[facing.ordinal()] = yaw;

    }

    @Inject(method = "renderOnBlockEntity", at = @At("HEAD"), cancellable = true)
    private static void loconautics$renderPanelSkin(final SmartBlockEntity be, final float partialTicks,
                                                    final PoseStack ms, final MultiBufferSource buffer,
                                                    final int light, final int overlay, final CallbackInfo ci) {

        // Non-link or removed block entities return without cancelling, so Create renders them
        // normally.
        if (!(be instanceof RedstoneLinkBlockEntity) || be.isRemoved()) {
            return;
        }

        final BlockState state = be.getBlockState();

        if (!PanelLink.isPanel(state)) {
            return;
        }

        // POWERED selects the lit variant of the receiver model.
        final PartialModel model = state.getValue(RedstoneLinkBlock.POWERED)
                ? LoconauticsPartialModels.PANEL_RECEIVER_POWERED
                : LoconauticsPartialModels.PANEL_RECEIVER;
        final int facing = state.getValue(RedstoneLinkBlock.FACING).ordinal();

        // The rotations pivot on the block centre: translate to 0.5, rotate, then translate back.
        // Yaw about Y is pushed before pitch about X, so each vertex is pitched first and then
        // yawed, and both angles are negated.
        ms.pushPose();
        ms.translate(0.5, 0.5, 0.5);
        ms.mulPose(Axis.YP.rotationDegrees(-LOCONAUTICS$YAW[facing]));
        ms.mulPose(Axis.XP.rotationDegrees(-LOCONAUTICS$PITCH[facing]));
        ms.translate(-0.5, -0.5, -0.5);

        // The model is drawn into the cutout layer with the block's light, and the push/pop pair
        // leaves the caller's pose stack unchanged.
        CachedBuffers.partial(model, state).light(light)
                .renderInto(ms, buffer.getBuffer(RenderType.cutout()));
        ms.popPose();
        // Cancelling at HEAD keeps Create from drawing its own link model over the panel skin.
        ci.cancel();

    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private static void loconautics$hideFrequencyBoxes(final CallbackInfo ci) {

        final Minecraft mc = Minecraft.getInstance();

        // With no level, or nothing but a non-block hit under the crosshair, tick runs normally.
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)) {
            return;
        }

        final BlockState hit_state = mc.level.getBlockState(hit.getBlockPos());

        // Only the block under the crosshair is checked, so looking away from a panel lets tick
        // run again.
        if (PanelLink.isPanel(hit_state)) {
            ci.cancel();
        }

    }

}
