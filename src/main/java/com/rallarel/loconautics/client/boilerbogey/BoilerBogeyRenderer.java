/*
 * Draws the gear each frame through Create's immediate-mode bogey renderer. It reads the wheel
 * pair count and piston side from the bogey data and samples the matching rig. It then draws each
 * moving part with its bone chain's offsets and turns applied, followed by the fixed parts at
 * their centers. The single Sample field is overwritten on every call.
 */
package com.rallarel.loconautics.client.boilerbogey;

import com.rallarel.loconautics.client.BoilerBogeyPartials;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyWheels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.trains.bogey.BogeyRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BoilerBogeyRenderer implements BogeyRenderer {
    private final BoilerBogeyGear.Sample sample = new BoilerBogeyGear.Sample();

    @Override
    public void render(CompoundTag data, float wheelAngle, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay, boolean inContraption) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.cutoutMipped());
        int pairs = BoilerBogeyWheels.read(data);
        // With the pistons at the rear, the whole gear turns 180 degrees about Y and the wheel
        // angle is negated to match the flip.
        float turn = BoilerBogeyWheels.pistonsRear(data) ? 180f : 0f;
        float wheel = turn == 0f ? wheelAngle : -wheelAngle;
        BoilerBogeyGearVariant gear = BoilerBogeyGear.variant(pairs);
        BoilerBogeyGear.sample(gear, wheel, this.sample);

        PartialModel[] moving = BoilerBogeyPartials.GEAR_PART[pairs];
        for (int i = 0; i < moving.length; i++) {
            SuperByteBuffer part = buffer(moving[i]).rotateYDegrees(turn);
            // The chain runs root first, so each bone's offset and its turn about its own pivot
            // (move to the pivot, rotate about X, move back) apply beneath its parents'; dividing
            // by 16 turns model units into blocks.
            for (int k : gear.chain[gear.partBone[i]]) {
                float[] pivot = gear.origin[k];
                part.translate(this.sample.x[k] / 16f, this.sample.y[k] / 16f, this.sample.z[k] / 16f)
                        .translate(pivot[0] / 16f, pivot[1] / 16f, pivot[2] / 16f)
                        .rotateXDegrees(this.sample.turn[k])
                        .translate(-pivot[0] / 16f, -pivot[1] / 16f, -pivot[2] / 16f);
            }
            float[] center = gear.partCenter[i];
            // The part is then moved to its center and shifted back by half a block on each axis.
            part.translate(center[0] / 16f, center[1] / 16f, center[2] / 16f)
                    .translate(-0.5f, -0.5f, -0.5f)
                    .light(light)
                    .overlay(overlay)
                    .renderInto(poseStack, buffer);
        }

        PartialModel[] fixed = BoilerBogeyPartials.GEAR_STATIC[pairs];
        for (int i = 0; i < fixed.length; i++) {
            float[] center = gear.staticCenter[i];
            buffer(fixed[i])
                    .rotateYDegrees(turn)
                    .translate(center[0] / 16f, center[1] / 16f, center[2] / 16f)
                    .translate(-0.5f, -0.5f, -0.5f)
                    .light(light)
                    .overlay(overlay)
                    .renderInto(poseStack, buffer);
        }
    }

    private static SuperByteBuffer buffer(PartialModel model) {
        // Partial models come from the buffer cache, with air as the block state.
        return CachedBuffers.partial(model, Blocks.AIR.defaultBlockState());
    }
}
