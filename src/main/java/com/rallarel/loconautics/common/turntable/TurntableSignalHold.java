package com.rallarel.loconautics.common.turntable;

import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * A per-block-entity list of rail signals forced to <strong>red</strong> whenever the turntable is busy,
 * held red for a {@value #CALM_TICKS}-tick cooldown once it settles. The caller ticks {@link #tick},
 * forwards {@link #write}/{@link #read} through its own save hooks, and calls {@link #release} so a
 * removed turntable does not leave a signal stuck red.
 */
public final class TurntableSignalHold {
    /**
     * Ticks the turntable must stay not busy before its signals are released.
     */
    private static final int CALM_TICKS = 20;
    private static final String KEY = "BoundSignals";

    private final List<BlockPos> bound = new ArrayList<>();
    private int calmTicks;

    public boolean isEmpty() {
        return bound.isEmpty();
    }

    public List<BlockPos> positions() {
        return List.copyOf(bound);
    }

    /** Adds the signal at the given position; {@code false} when it is already in the list. */
    public boolean bind(final BlockPos signal) {
        if (bound.contains(signal))
            return false;
        // Stored immutable, so a mutable position passed in cannot change the list later.
        bound.add(signal.immutable());
        return true;
    }

    /** Copies the bound list and cooldown from another hold. */
    public void copyFrom(final TurntableSignalHold other) {
        bound.clear();
        bound.addAll(other.bound);
        calmTicks = other.calmTicks;
    }

    /**
     * Runs the busy hold: every bound signal is driven red while {@code busy}, and held red through the
     * {@value #CALM_TICKS}-tick cooldown after it settles. Signals whose position is loaded but no longer
     * holds a signal block entity are released and dropped from the list. Returns whether any were
     * dropped.
     */
    public boolean tick(final Level level, final boolean busy) {
        if (bound.isEmpty())
            return false;
        // Any busy tick resets the count. The count is capped at CALM_TICKS, so after 20 quiet
        // ticks red turns off and stays off.
        final int previous = calmTicks;
        calmTicks = busy ? 0 : Math.min(calmTicks + 1, CALM_TICKS);
        final boolean red = calmTicks < CALM_TICKS;
        final boolean dropped = bound.removeIf(signal -> {
            // Unloaded positions are kept. Only a loaded position without a signal block entity is
            // dropped.
            final boolean gone = level.isLoaded(signal) && !(level.getBlockEntity(signal) instanceof SignalBlockEntity);
            if (gone)
                TurntableSignals.hold(level, signal, false);
            return gone;
        });
        for (final BlockPos signal : bound)
            if (red || previous < CALM_TICKS)
                TurntableSignals.hold(level, signal, red);
        return dropped;
    }

    /** Drops every forced-red hold this list applies; does nothing on the client. */
    public void release(final Level level) {
        // The forced-red set is server state, so there is nothing to release on the client.
        if (level == null || level.isClientSide)
            return;
        for (final BlockPos signal : bound)
            TurntableSignals.hold(level, signal, false);
    }

    public void write(final CompoundTag tag) {
        // An empty list writes no key. read then gets an empty array and ends with an empty list.
        if (bound.isEmpty())
            return;
        tag.putLongArray(KEY, bound.stream().mapToLong(BlockPos::asLong).toArray());
    }

    public void read(final CompoundTag tag) {
        // The cooldown is not restored. A fresh hold starts at 0, so its signals stay red for the
        // full cooldown after loading.
        bound.clear();
        for (final long packed : tag.getLongArray(KEY))
            bound.add(BlockPos.of(packed));
    }
}
