/*
 * Renders a hose strand through a list of world points as solid geometry. Each consecutive pair of
 * points becomes a segment oriented by RopeRendering.orientSegment, placed relative to the origin
 * block and lit from the block at its start point. Segments after the first carry a knot at their
 * start to cover the joint.
 */
package com.rallarel.loconautics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HoseStrandDraw {

    private HoseStrandDraw() {
    }

    public static void draw(PoseStack ps, MultiBufferSource buffer, Level level, BlockPos origin,
        BlockState state, List<Vec3> points) {
        VertexConsumer vb = buffer.getBuffer(RenderType.solid());
        SuperByteBuffer knot = CachedBuffers.partialFacing(LoconauticsPartialModels.HOSE_STRAND_KNOT, state, Direction.NORTH);
        SuperByteBuffer middle = CachedBuffers.partialFacing(LoconauticsPartialModels.HOSE_STRAND, state, Direction.NORTH);
        // A single quaternion is reused; orientSegment overwrites it for each segment.
        Quaternionf orient = new Quaternionf();
        // A list with fewer than two points draws nothing.
        for (int i = 0; i < points.size() - 1; i++) {
            Vec3 p0 = points.get(i);
            double length = RopeRendering.orientSegment(orient, p0, points.get(i + 1));
            // Near-zero-length segments are skipped together with their knot, since they have no
            // direction to orient along.
            if (length < 1e-5)
                continue;
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(p0.x, p0.y, p0.z));
            // The first segment gets no knot. Coordinates are made relative to origin because the
            // pose stack is positioned at the origin block.
            HoseDraw.segment(ps, vb, middle, i > 0 ? knot : null, orient,
                p0.x - origin.getX(), p0.y - origin.getY(), p0.z - origin.getZ(), length, 1f, light);
        }
    }
}
