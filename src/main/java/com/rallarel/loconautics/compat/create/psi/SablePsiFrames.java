/*
 * Converts block centres and facing directions from a sub-level's local frame into world space,
 * and measures how far a portable storage interface should extend toward its partner. A null
 * sub-level means the world frame, so coordinates pass through unchanged. Where render is
 * requested on a client sub-level, its render pose is used; otherwise the logical pose is.
 * liveReach finds the sub-level holding each block and projects the gap between the two world
 * centres onto the interface's world facing axis. reachOf then turns that gap into a clamped
 * extension.
 */
package com.rallarel.loconautics.compat.create.psi;

import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class SablePsiFrames {
    private SablePsiFrames() {}

    // Extension of the interface for a given gap between block centres, clamped to 0..2.
    public static float reachOf(double centerGap) {
        // Worked values: a gap of 1 gives 0, a gap of 2.5 gives 1.5, and a gap of 4 gives 3, which
        // is cut to 2. A gap below 1, including a negative one, gives 0.
        return (float) Math.max(0, Math.min(2, centerGap - 1));
    }

    public static Vec3 toWorld(@Nullable SubLevel sub, BlockPos pos, boolean render) {
        Vec3 center = Vec3.atCenterOf(pos);
        // A block outside any sub-level already sits in world coordinates.
        if (sub == null) return center;
        Vector3d in = new Vector3d(center.x, center.y, center.z);
        // The render pose is used only when render is true and the sub-level is a ClientSubLevel.
        // A server sub-level falls back to the logical pose even when render is true.
        Vector3d world = render && sub instanceof ClientSubLevel clientSub
                ? clientSub.renderPose().transformPosition(in, new Vector3d())
                : sub.logicalPose().transformPosition(in, new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    public static Vec3 dirToWorld(@Nullable SubLevel sub, Direction local, boolean render) {
        if (sub == null) return Vec3.atLowerCornerOf(local.getNormal());
        Vector3d in = new Vector3d(local.getStepX(), local.getStepY(), local.getStepZ());
        Vector3d dir = render && sub instanceof ClientSubLevel clientSub
                ? clientSub.renderPose().transformNormal(in, new Vector3d())
                : sub.logicalPose().transformNormal(in, new Vector3d());
        return new Vec3(dir.x, dir.y, dir.z);
    }

    @Nullable
    public static Float liveReach(PortableStorageInterfaceBlockEntity be, BlockPos partnerPos) {
        Level level = be.getLevel();
        // Returns null rather than a reach when the block entity has no level yet.
        if (level == null) return null;
        SubLevel own = Sable.HELPER.getContaining(be);
        SubLevel far = Sable.HELPER.getContaining(level, partnerPos);
        // Both blocks may sit in different sub-levels, or in none, so each position and the axis
        // are mapped with its own frame before comparing.
        Vec3 axis = dirToWorld(own,
                (Direction) be.getBlockState().getValue((Property) PortableStorageInterfaceBlock.FACING), true);
        Vec3 delta = toWorld(far, partnerPos, true).subtract(toWorld(own, be.getBlockPos(), true));
        // The dot product keeps only the part of the gap along the facing. Example: a partner 3
        // blocks straight ahead gives 3, so the reach is 2. A partner beside or behind the
        // interface gives 0 or less, which clamps to 0.
        return reachOf(delta.dot(axis));
    }
}
