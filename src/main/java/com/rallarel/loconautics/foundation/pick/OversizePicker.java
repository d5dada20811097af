/*
 * Widens a block ray pick so blocks implementing OversizeShape are hit even where their shape
 * reaches past their own cell. extend starts from the vanilla result and scans the ray in the
 * given level. It scans again in each Sable sub-level whose bounds meet the ray's box, with the
 * endpoints moved into that sub-level's local space. One Best instance carries the nearest hit and
 * its squared distance through all scans, so the closest hit wins. Because the comparison is
 * strict, the earlier scan keeps a tie.
 */
package com.rallarel.loconautics.foundation.pick;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class OversizePicker {
    private OversizePicker() {}

    /**
     * Shared by every scan of one extend call; dist is squared and is MAX_VALUE while there is no
     * hit.
     */
    private static final class Best {
        BlockHitResult hit;
        double dist;
    }

    /**
     * Spacing between samples in blocks. The 3x3x3 neighbourhood around each sampled cell also
     * covers cells the ray only grazes.
     */
    private static final double SAMPLE_STEP = 0.2;
    private static final double MAX_LENGTH = 16.0;

    public static BlockHitResult extend(BlockGetter level, ClipContext context, BlockHitResult vanilla) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();

        double length = to.subtract(from).length();
        // Near-zero rays and rays over 16 blocks get the vanilla result unchanged.
        if (length < 1.0E-6 || length > MAX_LENGTH) {
            return vanilla;
        }

        Best best = new Best();
        best.hit = vanilla;
        // A miss counts as infinitely far, so any oversize hit replaces it.
        best.dist = vanilla.getType() == HitResult.Type.MISS
            ? Double.MAX_VALUE
            : distanceOf(level, vanilla, from);

        scan(level, context, from, to, best);

        // Sub-levels can only be looked up when the getter is a full Level.
        if (level instanceof Level world) {
            BoundingBox3d bounds = new BoundingBox3d(
                Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)
            );

            // Repeat the scan inside every sub-level the ray passes through, in its local space.
            for (SubLevel sub : Sable.HELPER.getAllIntersecting(world, bounds)) {
                Pose3dc pose = poseOf(world, sub);
                scan(sub.getLevel(), context, toPlot(pose, from), toPlot(pose, to), best);
            }
        }

        return best.hit;
    }

    /**
     * If the vanilla hit lies in a sub-level, its location is in that sub-level's local space, so
     * the origin is moved there before measuring.
     */
    private static double distanceOf(BlockGetter level, BlockHitResult hit, Vec3 from) {
        if (level instanceof Level world) {
            SubLevel sub = Sable.HELPER.getContaining(world, hit.getBlockPos());
            if (sub != null) {
                return toPlot(poseOf(world, sub), from).distanceToSqr(hit.getLocation());
            }
        }

        return from.distanceToSqr(hit.getLocation());
    }

    /**
     * Prefers the pose from the level's provider extension when the level implements it, else the
     * sub-level's logical pose.
     */
    private static Pose3dc poseOf(Level world, SubLevel sub) {
        return world instanceof LevelPoseProviderExtension provider
            ? provider.sable$getPose(sub)
            : sub.logicalPose();
    }

    /**
     * Inverse pose transform, from world coordinates into the sub-level's local coordinates.
     */
    private static Vec3 toPlot(Pose3dc pose, Vec3 world) {
        Vector3d out = pose.transformPositionInverse(new Vector3d(world.x, world.y, world.z), new Vector3d());
        return new Vec3(out.x, out.y, out.z);
    }

    // Samples cells along the ray and clips every oversize block in their 3x3x3 neighbourhood.
    private static void scan(BlockGetter space, ClipContext context, Vec3 from, Vec3 to, Best best) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();

        LongOpenHashSet cells = new LongOpenHashSet();
        LongOpenHashSet owners = new LongOpenHashSet();

        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos near = new BlockPos.MutableBlockPos();

        // Example: length 5 gives ceil(25) = 25 steps, so 26 samples at t = 0, 0.04, …, 1,
        // including both ends.
        int steps = (int) Math.ceil(length / SAMPLE_STEP);

        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;

            cell.set(from.x + delta.x * t, from.y + delta.y * t, from.z + delta.z * t);
            // Neighbouring samples often share a cell; each cell's neighbourhood is examined once
            // per scan.
            if (!cells.add(cell.asLong())) {
                continue;
            }

            // A block is found only when its cell is within one of a sampled cell, so the reach of
            // an oversize shape that can be picked is limited by this neighbourhood.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        near.set(cell.getX() + dx, cell.getY() + dy, cell.getZ() + dz);
                        // Adjacent neighbourhoods overlap; owners ensures each block is clipped at
                        // most once per scan.
                        if (!owners.add(near.asLong())) {
                            continue;
                        }

                        BlockState state = space.getBlockState(near);
                        if (!(state.getBlock() instanceof OversizeShape)) {
                            continue;
                        }

                        // near is overwritten on the next iteration, so a fixed copy goes to the
                        // clip.
                        BlockHitResult hit = clipOwner(space, context, near.immutable(), state, from, to);
                        if (hit != null) {
                            // Measured in this scan's own space, from its own from point.
                            double dist = from.distanceToSqr(hit.getLocation());
                            if (dist < best.dist) {
                                best.hit = hit;
                                best.dist = dist;
                            }
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private static BlockHitResult clipOwner(BlockGetter level, ClipContext context, BlockPos owner, BlockState state, Vec3 from, Vec3 to) {
        // The context picks which shape to test; an empty shape cannot be hit.
        VoxelShape shape = context.getBlockShape(state, level, owner);
        if (shape.isEmpty()) {
            return null;
        }

        // Null when the ray misses the shape.
        return level.clipWithInteractionOverride(from, to, owner, shape, state);
    }
}
