// Stand-in for Sable: dev.ryanhcode.sable.api.SubLevelAssemblyHelper, turns world blocks into a new sub-level.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Moves the blocks (inside bounds) into the plot of a new sub-level, anchor onto the plot's centre block, and
     * poses the sub-level so every block stays where it was in the world. Null when no plot is free.
     */
    @Nullable
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        return moveIntoNewSubLevel(level, anchor, blocks, bounds);
    }

    /**
     * The work of assembly, also used when a sub-level splits: each block is copied with its block entity data, every
     * moved block that listens is told where it went, then the old places are cleared.
     */
    @Nullable
    public static ServerSubLevel moveIntoNewSubLevel(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        Pose3d pose = new Pose3d();
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        ServerSubLevel sub = container.allocateNewSubLevel(pose);
        if (sub == null) return null;
        BlockPos center = sub.getPlot().getCenterBlock();
        sub.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        Map<BlockPos, BlockPos> moved = new LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            if (pos.getX() < bounds.minX() || pos.getX() > bounds.maxX() || pos.getY() < bounds.minY() || pos.getY() > bounds.maxY()
                    || pos.getZ() < bounds.minZ() || pos.getZ() > bounds.maxZ()) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            BlockPos target = center.offset(pos.getX() - anchor.getX(), pos.getY() - anchor.getY(), pos.getZ() - anchor.getZ());
            BlockEntity be = level.getBlockEntity(pos);
            CompoundTag beTag = be == null ? null : be.saveWithoutMetadata(level.registryAccess());
            level.setBlock(target, state, 2);
            sub.getPlot().expandBounds(target);
            if (beTag != null) {
                BlockEntity copy = level.getBlockEntity(target);
                if (copy != null) copy.loadWithComponents(beTag, level.registryAccess());
            }
            moved.put(pos.immutable(), target);
        }
        moved.forEach((from, to) -> {
            BlockState state = level.getBlockState(to);
            if (state.getBlock() instanceof BlockSubLevelAssemblyListener listener) listener.afterMove(level, level, state, from, to);
        });
        for (BlockPos pos : moved.keySet()) {
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        sub.updateLastPose();
        // The rotation point moves onto the centre of mass, keeping every block where it was.
        sub.getMassTracker();
        return sub;
    }

    /**
     * The new sub-level was assembled from blocks inside another one's plot: its pose is carried through the
     * container's pose into the world, and it starts with the container's motion at that point.
     */
    public static void kickFromContainingSubLevel(ServerLevel level, SubLevelPhysicsSystem system, PhysicsPipeline pipeline,
            ServerSubLevel subLevel, SubLevel containing) {
        Pose3d inner = subLevel.logicalPose();
        Vector3d worldPosition = containing.logicalPose().transformPosition(inner.position(), new Vector3d());
        Quaterniond worldOrientation = new Quaterniond(containing.logicalPose().orientation()).mul(inner.orientation());
        if (containing instanceof ServerSubLevel server) {
            Vector3d angular = pipeline.getAngularVelocity(server, new Vector3d());
            Vector3d linear = pipeline.getLinearVelocity(server, new Vector3d())
                    .add(new Vector3d(angular).cross(new Vector3d(worldPosition).sub(server.logicalPose().position())));
            pipeline.resetVelocity(subLevel);
            pipeline.addLinearAndAngularVelocity(subLevel, linear, angular);
        }
        pipeline.teleport(subLevel, worldPosition, worldOrientation);
    }
}
