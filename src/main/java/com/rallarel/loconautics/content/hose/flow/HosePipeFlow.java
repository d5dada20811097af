package com.rallarel.loconautics.content.hose.flow;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A short-lived record that a {@link HosePipeSink} moved fluid across a specific pipe face.
 *
 * Set per face; overlapping paths that share a pipe face last-write-wins for that face.
 */
public final class HosePipeFlow {

    /** How long a drive keeps its pipe face reading as driven. */
    private static final long LINGER_TICKS = 5L;

    /** Entry count per level above which stale entries are swept on the next drive. */
    private static final int PURGE_SIZE = 512;

    /**
     * @param inbound whether fluid is travelling into the pipe through the face ({@code true}) or out of it.
     */
    public record Driven(boolean inbound, FluidStack fluid, long tick) {
    }

    private record Spot(BlockPos pos, Direction side) {
    }

    /** Each driven face, per level. */
    private static final Map<Level, Map<Spot, Driven>> DRIVEN = new WeakHashMap<>();

    private HosePipeFlow() {
    }

    /**
     * Record fluid crossing {@code pos}'s pipe face {@code side}.
     */
    public static void drive(Level level, BlockPos pos, Direction side, boolean inbound, FluidStack fluid) {
        Map<Spot, Driven> map = DRIVEN.computeIfAbsent(level, l -> new HashMap<>());
        // Stale faces are swept only when a drive finds more than 512 entries. Below that, they
        // stay until read.
        if (map.size() > PURGE_SIZE) {
            long now = level.getGameTime();
            map.values().removeIf(d -> now - d.tick() > LINGER_TICKS);
        }
        // Only the fluid's identity is kept, as a one-unit copy. The amount that crossed is not
        // stored.
        map.put(new Spot(pos.immutable(), side), new Driven(inbound, fluid.copyWithAmount(1), level.getGameTime()));
    }

    /** The recent drive of {@code pos}'s {@code side} face, or {@code null}. Prunes lazily. */
    @Nullable
    public static Driven get(Level level, BlockPos pos, Direction side) {
        Map<Spot, Driven> map = DRIVEN.get(level);
        if (map == null || map.isEmpty()) {
            return null;
        }
        // Record equality compares coordinates, so a mutable position still finds the stored key.
        Driven driven = map.get(new Spot(pos, side));
        if (driven == null) {
            return null;
        }
        // A drive at tick 100 reads as live through tick 105 and is removed on the first read from
        // tick 106.
        if (level.getGameTime() - driven.tick() > LINGER_TICKS) {
            map.remove(new Spot(pos, side));
            return null;
        }
        return driven;
    }
}
