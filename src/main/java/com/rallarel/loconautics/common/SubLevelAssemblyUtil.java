package com.rallarel.loconautics.common;

import com.rallarel.loconautics.LoconauticsConstants;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/** Small shared helpers for Sable assembly call sites. */
public final class SubLevelAssemblyUtil {
    /**
     * Not instantiable; the class only holds static helpers.
     */
    private SubLevelAssemblyUtil() {
    }

    /**
     * Calls Sable's bounded block-assembly helper and immediately normalizes the
     * sub-level's center of rotation.
     */
    @Nullable
    public static ServerSubLevel assemble(ServerLevel level, BlockPos anchor,
                                          Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        // Null means Sable did not assemble a sub-level, so no rotation point is adjusted.
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, anchor, blocks, bounds);
        if (sub != null)
            anchorRotationPoint(sub);
        return sub;
    }

    /**
     * Normalize a freshly assembled sub-level's center of rotation: a rotation
     * point left at the origin is moved to the sub-level's center of mass, when
     * one is known.
     */
    public static void anchorRotationPoint(ServerSubLevel sub) {
        // A rotation point exactly at the origin on all three axes counts as unset. Any other
        // value, however small, is kept as it is.
        Vector3dc rp = sub.logicalPose().rotationPoint();
        if (rp.x() != 0.0 || rp.y() != 0.0 || rp.z() != 0.0)
            return;
        Vector3dc com = sub.getMassTracker().getCenterOfMass();
        // Without a known center of mass, the rotation point stays at the origin.
        if (com != null)
            sub.logicalPose().rotationPoint().set(com);
    }

    /**
     * Assembles one block into its own sub-level. Failures are logged and
     * reported as {@code null}.
     */
    @Nullable
    public static ServerSubLevel assembleSingleBlock(ServerLevel level, BlockPos pos, String label) {
        try {
            // A one-block box: both corners are the same position, so min equals max on every
            // axis.
            BoundingBox3i bounds = new BoundingBox3i(
                pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
            // immutable() keeps the set's entry fixed even if the caller passes a mutable position
            // and later reuses it.
            ServerSubLevel sub = assemble(level, pos, Set.of(pos.immutable()), bounds);
            if (sub == null)
                LoconauticsConstants.LOGGER.warn(
                    "{} block at {} failed to assemble into a sub-level", label, pos);
            return sub;
        } catch (Exception error) {
            // The exception goes last, so the logger records its stack trace instead of filling a
            // placeholder.
            LoconauticsConstants.LOGGER.error("{} assembly at {} threw", label, pos, error);
            return null;
        }
    }
}
