package com.rallarel.loconautics.content.hose.flow;

import com.rallarel.loconautics.network.packets.attachment.HoseFlowPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Turns "fluid crossed this strand" into "this strand should render as a swelling column that way" — the data
 * behind {@code HoseSwell}.
 *
 * It keys on the time of the last fluid crossing, and a mark lingers a few ticks past it, so sustained flow stays
 * lit between transfers. The most recent mark for a strand decides its direction.
 *
 * One server-wide set, sent to the overworld's players when it changes, and refreshed every
 * {@link #RESEND_TICKS} otherwise.
 */
@EventBusSubscriber(modid = "loconautics")
public final class HoseFlowTracker {

    // How long a mark stays alive after the last fluid crossing.
    private static final long LINGER_TICKS = 4L;
    /**
     * An unchanged set is rebroadcast every 40 ticks, which is about 2 s at 20 ticks per second.
     */
    private static final long RESEND_TICKS = 40L;

    private record Mark(long tick, boolean forward) {
    }

    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();

    private static HoseFlowPacket lastSent = new HoseFlowPacket(List.of(), List.of());

    /** Game tick of the last broadcast, so an unchanged set is still resent now and then. */
    private static long lastSentTick;

    private HoseFlowTracker() {
    }

    /** Record fluid crossing {@code strandId} in the given direction. */
    public static void mark(UUID strandId, boolean forward, long gameTime) {
        // The latest mark overwrites the earlier one, whatever its direction.
        MARKS.put(strandId, new Mark(gameTime, forward));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Every mark expires against the overworld's clock, and only overworld players receive the
        // packet.
        ServerLevel level = event.getServer().overworld();
        long now = level.getGameTime();
        // A mark made at tick 100 survives through tick 104 and is dropped at 105.
        MARKS.entrySet().removeIf(e -> now - e.getValue().tick() > LINGER_TICKS);

        List<UUID> forward = new ArrayList<>();
        List<UUID> backward = new ArrayList<>();
        for (Map.Entry<UUID, Mark> e : MARKS.entrySet()) {
            (e.getValue().forward() ? forward : backward).add(e.getKey());
        }

        // Compared against the last packet actually sent, not the previous tick's marks.
        boolean changed = !sameIds(forward, lastSent.forward()) || !sameIds(backward, lastSent.backward());
        if (changed || now - lastSentTick >= RESEND_TICKS) {
            lastSent = new HoseFlowPacket(forward, backward);
            lastSentTick = now;
            PacketDistributor.sendToPlayersInDimension(level, lastSent);
        }
    }

    /** Order-insensitive, since the mark map iterates in whatever order it likes. */
    private static boolean sameIds(List<UUID> a, List<UUID> b) {
        // The sizes are checked first. Neither list can hold duplicates, because both come from
        // map keys.
        return a.size() == b.size() && new HashSet<>(a).equals(new HashSet<>(b));
    }
}
