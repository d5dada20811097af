package com.rallarel.loconautics.content.boiler.bogey;

import net.minecraft.nbt.CompoundTag;

/**
 * Wheel pair count and piston side of a boiler bogey, stored in the bogey data tag.
 */
public final class BoilerBogeyWheels {
    /** Key for the number of added wheel pairs. Absent reads as 0. */
    public static final String KEY = "TrainWheels";

    /** Key for whether the pistons sit at the rear. */
    public static final String PISTONS_REAR_KEY = "PistonsRear";

    public static boolean pistonsRear(CompoundTag bogeyData) {
        // An absent key reads as false, so pistons are not at the rear by default.
        return bogeyData.getBoolean(PISTONS_REAR_KEY);
    }

    /** Most wheel pairs; stored values above are read as this. */
    public static final int MAX_PAIRS = 4;

    /** Fewest wheel pairs. */
    public static final int MIN_PAIRS = 0;

    private BoilerBogeyWheels() {
    }

    /** The stored wheel pairs, clamped into {@code [MIN_PAIRS, MAX_PAIRS]}; 0 when absent. */
    public static int read(CompoundTag bogeyData) {
        if (!bogeyData.contains(KEY))
            return MIN_PAIRS;
        // Example: stored 7 reads as 4, stored -2 reads as 0.
        return Math.max(MIN_PAIRS, Math.min(MAX_PAIRS, bogeyData.getInt(KEY)));
    }
}
