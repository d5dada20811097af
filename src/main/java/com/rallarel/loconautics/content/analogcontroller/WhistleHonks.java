package com.rallarel.loconautics.content.analogcontroller;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// Client-side record of which whistles are honking, for how many more ticks, and at what strength.
@OnlyIn(Dist.CLIENT)
public final class WhistleHonks {

    private static final Map<BlockPos, Integer> TICKS = new HashMap<>();

    private static final Map<BlockPos, Float> STRENGTH = new HashMap<>();

    private WhistleHonks() {}

    public static void honk(BlockPos whistle, boolean on, float strength) {
        int ticks = TICKS.getOrDefault(whistle, 0);
        if (on) {
            // Example: the first honk lasts 20 ticks. Repeat honks while it sounds reset the count
            // to 13, so it keeps sounding while honks keep arriving.
            ticks = ticks == 0 ? 20 : 13; // fresh honk, or refresh of one already sounding
            STRENGTH.put(whistle.immutable(), strength);
        } else {
            // Releasing with more than 5 ticks left keeps it sounding for 6 more ticks. With 5 or
            // fewer left, it stops at once.
            ticks = ticks > 5 ? 6 : 0;    // short sustain after release
        }
        if (ticks == 0) {
            TICKS.remove(whistle);
            STRENGTH.remove(whistle);
        } else {
            TICKS.put(whistle.immutable(), ticks);
        }
    }

    public static boolean isHonking(BlockPos whistle) {
        return TICKS.containsKey(whistle);
    }

    // 1.0 when no strength is recorded for the whistle.
    public static float strength(BlockPos whistle) {
        return STRENGTH.getOrDefault(whistle, 1f);
    }

    public static void tick() {
        // Decrement first, then drop expired entries, so a count of 1 stops on this tick.
        TICKS.replaceAll((pos, t) -> t - 1);
        TICKS.values().removeIf(t -> t <= 0);
        // Keeps STRENGTH keyed only by whistles that are still sounding.
        STRENGTH.keySet().removeIf(pos -> !TICKS.containsKey(pos));
    }

    public static void clear() {
        TICKS.clear();
        STRENGTH.clear();
    }
}
