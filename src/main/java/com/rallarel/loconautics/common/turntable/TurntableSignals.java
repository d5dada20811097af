package com.rallarel.loconautics.common.turntable;

import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server-side registry of rail signals the turntable forces to <strong>red</strong>. Presence in
 * {@link #RED} is the state; {@link #forcedRed} only reports it on the server side. The set is cleared
 * when the server stops.
 */
@EventBusSubscriber(modid = "loconautics")
public final class TurntableSignals {
    /**
     * Concurrent set keyed by dimension and position, so equal coordinates in different dimensions
     * are held separately.
     */
    private static final Set<GlobalPos> RED = ConcurrentHashMap.newKeySet();

    private TurntableSignals() {}

    public static boolean forcedRed(final Level level, final BlockPos signal) {
        // The set is only filled on the server, so the client always sees false.
        return level != null && !level.isClientSide && RED.contains(GlobalPos.of(level.dimension(), signal));
    }

    /**
     * Force or release the red state on a signal. When the state changes and the signal is loaded, its
     * block entity power is refreshed.
     */
    public static void hold(final Level level, final BlockPos signal, final boolean red) {
        final GlobalPos key = GlobalPos.of(level.dimension(), signal);
        // add and remove report whether the set changed. Power is refreshed only on a real change,
        // although tick calls this every tick.
        final boolean changed = red ? RED.add(key) : RED.remove(key);
        if (changed && level.isLoaded(signal) && level.getBlockEntity(signal) instanceof SignalBlockEntity signalEntity) {
            final SignalBoundary boundary = signalEntity.getSignal();
            if (boundary != null)
                boundary.updateBlockEntityPower(signalEntity);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Clearing here keeps held positions from carrying over into the next server started in
        // the same process.
        RED.clear();
    }
}
