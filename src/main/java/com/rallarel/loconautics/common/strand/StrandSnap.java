package com.rallarel.loconautics.common.strand;

import java.util.List;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Sound, particle and item-drop effects for a strand that breaks.
 */
public final class StrandSnap {

    private static final float SNAP_VOLUME = 0.8F;

    private StrandSnap() {
    }

    /**
     * Plays the break effects and drops a copy of {@code item} at {@code at}.
     */
    public static void snap(ServerLevel level, ItemStack item, @Nullable List<Vector3d> points, Vector3d at) {
        effects(level, item, points, at);
        // A copy is dropped, so the caller's stack is neither placed in the world nor changed.
        Containers.dropItemStack(level, at.x, at.y, at.z, item.copy());
    }

    /**
     * Plays the snap sound at {@code at} and, if points are given, item particles
     * at every point of the strand. Drops nothing.
     */
    public static void effects(ServerLevel level, ItemStack item, @Nullable List<Vector3d> points, Vector3d at) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, SNAP_VOLUME, 1.0F);

        if (points == null) return;
        ItemParticleOption particle = new ItemParticleOption(ParticleTypes.ITEM, item);
        for (Vector3d p : points) {
            // Six particles per point, spread 0.1 on each axis, speed 0.05.
            level.sendParticles(particle, p.x, p.y, p.z, 6, 0.1, 0.1, 0.1, 0.05);
        }
    }

    /**
     * Returns a copy of the first or last of a strand's points (per {@code first}).
     * Returns null if the list is null or empty.
     */
    @Nullable
    public static Vector3d endOf(@Nullable List<Vector3d> points, boolean first) {
        if (points == null || points.isEmpty()) return null;
        Vector3d p = first ? points.get(0) : points.get(points.size() - 1);
        // A copy, so changing it leaves the strand's points untouched.
        return new Vector3d(p);
    }
}
