package com.rallarel.loconautics.network;

import com.simibubi.create.foundation.utility.AdventureUtil;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class PacketTargets {

    /** Maximum distance at which a player may edit a station. */
    private static final double STATION_REACH = 20.0D;

    private PacketTargets() {
    }

    /**
     * Look up a block entity by position, checking the level first and then any
     * sub-level that contains the position.
     */
    @Nullable
    public static <T extends BlockEntity> T blockEntity(Level level, BlockPos pos, Class<T> type) {
        BlockEntity be = level.getBlockEntity(pos);
        // A null or wrong-typed result from the level falls through to the sub-level holding this
        // position, so blocks carried by a sub-level are still found.
        if (!type.isInstance(be)) {
            SubLevel sub = Sable.HELPER.getContaining(level, pos);
            be = sub == null ? null : sub.getLevel().getBlockEntity(pos);
        }
        return type.isInstance(be) ? type.cast(be) : null;
    }

    public static boolean finite(float v) {
        return Float.isFinite(v);
    }

    /**
     * True if the player is within 12 blocks of the block entity, measured in world (projected)
     * space.
     */
    public static boolean withinReach(ServerPlayer player, BlockEntity be) {
        Vec3 world = Vec3.atCenterOf(be.getBlockPos());
        SubLevel sub = Sable.HELPER.getContaining(be);
        if (sub != null) {
            // Sub-level blocks sit at plot coordinates, so the centre is moved through the logical
            // pose into world space before comparing with the player's world position.
            org.joml.Vector3d lifted = sub.logicalPose()
                .transformPosition(new org.joml.Vector3d(world.x, world.y, world.z), new org.joml.Vector3d());
            world = new Vec3(lifted.x, lifted.y, lifted.z);
        }
        // Squared-distance comparison is strict, so a centre exactly 12 blocks away is out of
        // reach.
        return player.position().closerThan(world, 12.0);
    }

    /**
     * Whether the player may edit the station at this block: not adventure/spectator mode,
     * the position is loaded, and the block sits within reach. Positions inside a sub-level
     * are distance-checked in projected world space.
     */
    public static boolean canEditStation(ServerPlayer player, BlockPos pos) {
        // Spectator and adventure players are refused before any level or sub-level lookup.
        if (player.isSpectator() || AdventureUtil.isAdventure(player)) {
            return false;
        }
        Level level = player.level();
        if (!level.isLoaded(pos)) {
            return false;
        }
        Vec3 world = Vec3.atCenterOf(pos);
        SubLevel sub = Sable.HELPER.getContaining(level, pos);
        if (sub != null) {
            org.joml.Vector3d lifted = sub.logicalPose()
                .transformPosition(new org.joml.Vector3d(world.x, world.y, world.z), new org.joml.Vector3d());
            world = new Vec3(lifted.x, lifted.y, lifted.z);
        }
        // Strict as well: exactly 20 blocks away is refused.
        return player.position().closerThan(world, STATION_REACH);
    }
}
