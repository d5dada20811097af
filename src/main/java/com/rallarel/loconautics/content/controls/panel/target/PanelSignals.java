package com.rallarel.loconautics.content.controls.panel.target;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Signals that panel parts deliver to their target blocks. A part only sets its value; this map
 * notifies the target, and only when the value actually changes.
 */
@EventBusSubscriber(modid = "loconautics")
public final class PanelSignals {
    /** A signal drops to zero this many ticks after its last write. */
    private static final int LINGER_TICKS = 3;

    /**
     * The dimension keeps identical coordinates in different levels apart; the position is packed
     * with BlockPos.asLong so it can be restored with BlockPos.of.
     */
    private record Key(ResourceKey<Level> dimension, long pos) {}

    /// Mutable so an update writes the value in place.
    private static final class Entry {
        int value;
        long tick;
    }

    /**
     * Not synchronised, so reads and writes have to stay on the server thread that runs the tick
     * handler.
     */
    private static final Map<Key, Entry> ENTRIES = new HashMap<>();

    private PanelSignals() {
    }

    /** Whether any part is driving a signal. */
    public static boolean any() {
        return !ENTRIES.isEmpty();
    }

    /** Sets the signal; the target is notified right away when the live value changes. */
    public static void set(ServerLevel level, BlockPos target, int value) {
        var key = new Key(level.dimension(), target.asLong());
        var now = level.getGameTime();
        var entry = ENTRIES.get(key);

        if (entry == null) {
            // A zero write for an unknown target creates no entry. An existing entry set to zero
            // stays until it expires.
            if (value == 0) return;
            entry = new Entry();
            ENTRIES.put(key, entry);
        }

        // Read before the overwrite and through live(), so a write after expiry compares against
        // 0. For example, 7 written at tick 100 and 7 again at tick 104 notifies the target.
        var before = live(entry, now);
        entry.value = value;
        entry.tick = now;

        /// Notify only when the level changes.
        if (before != value) notifyTarget(level, target);
    }

    /**
     * Drops a target's signal the moment it goes away, instead of lingering. Accepts any level;
     * only server levels hold signals.
     */
    public static void release(Level level, BlockPos target) {
        if (!(level instanceof ServerLevel server)) return;

        // Removed before notifying, so the target reads 0 from at() while it reacts.
        var entry = ENTRIES.remove(new Key(server.dimension(), target.asLong()));
        // Checks the stored value, not the live one, so an entry that has expired but not yet been
        // swept still notifies when positive.
        if (entry != null && entry.value > 0) notifyTarget(server, target);
    }

    /** The signal a target is currently being given. */
    public static int at(ServerLevel level, BlockPos target) {
        var entry = ENTRIES.get(new Key(level.dimension(), target.asLong()));
        return entry == null ? 0 : live(entry, level.getGameTime());
    }

    /**
     * The signal given to the block that lies opposite {@code direction} from {@code neighbor}.
     *
     * @param neighbor   The position asking for power.
     * @param direction  The face in question.
     */
    public static int signalFrom(ServerLevel level, BlockPos neighbor, Direction direction) {
        // Looks up the block one step against direction from neighbor. With direction NORTH, that
        // is the block south of neighbor.
        var entry = ENTRIES.get(new Key(level.dimension(), neighbor.relative(direction.getOpposite()).asLong()));
        return entry == null ? 0 : live(entry, level.getGameTime());
    }

    private static int live(Entry entry, long now) {
        // A write at tick 100 stays live through tick 103 and reads 0 from tick 104.
        return now - entry.tick > LINGER_TICKS ? 0 : entry.value;
    }

    private static void notifyTarget(ServerLevel level, BlockPos target) {
        // An unloaded target is not notified, but the stored signal still changes.
        if (!level.isLoaded(target)) return;

        var state = level.getBlockState(target);

        /// Tell the target that each of its six neighbours changed.
        for (var direction : Direction.values()) {
            var neighbour = target.relative(direction);
            state.handleNeighborChanged(level, target, level.getBlockState(neighbour).getBlock(), neighbour, false);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ENTRIES.isEmpty()) return;

        var iterator = ENTRIES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var level = event.getServer().getLevel(entry.getKey().dimension());

            // The dimension is gone from the server, so the entry is dropped without notifying.
            if (level == null) {
                iterator.remove();
                continue;
            }

            var value = entry.getValue();
            // Same expiry rule as live().
            if (level.getGameTime() - value.tick <= LINGER_TICKS) continue;

            /// Expired: drop it and notify the target if it was powered.
            iterator.remove();
            // Removed first, so the notified target already reads 0.
            if (value.value > 0) notifyTarget(level, BlockPos.of(entry.getKey().pos()));
        }
    }

    /** Drops every signal without notifying. */
    public static void clear() {
        // Targets keep whatever state they last derived from their signals.
        ENTRIES.clear();
    }
}
