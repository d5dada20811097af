package com.rallarel.loconautics.content.hose.flow;

import com.simibubi.create.content.fluids.OpenEndedPipe;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Handlers for pipe faces that open into the world, backed by Create's {@link OpenEndedPipe}.
 *
 * One shared instance per pipe face.
 */
public final class HoseOpenEnds {

    private record Spot(BlockPos pos, Direction side) {
    }

    /** Live open-end pipes, keyed by the pipe face they sit on. */
    private static final Map<Level, Map<Spot, OpenEndedPipe>> ENDS = new WeakHashMap<>();

    private HoseOpenEnds() {
    }

    /**
     * The handler standing in for a pipe open on {@code side} — or {@code null} if the open end provides none.
     */
    @Nullable
    public static IFluidHandler handler(Level level, BlockPos pos, Direction side) {
        // The position is made immutable so a mutable position passed in can't shift the key
        // later.
        OpenEndedPipe end = ENDS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(new Spot(pos.immutable(), side), s -> new OpenEndedPipe(new BlockFace(s.pos(), s.side())));
        // Refresh the open end against the current level before reading its handler.
        end.manageSource(level, null);
        // A null handler means the open end provides nothing at this spot.
        return end.provideHandler() == null ? null : end.provideHandler().getCapability();
    }
}
