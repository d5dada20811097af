/*
 * Shared constants for the gear animation: the timeline length that one wheel turn spans, the
 * per-bone capacity of Sample, and the rig table indexed by wheel pair count from 0 to 4.
 */
package com.rallarel.loconautics.client.boilerbogey;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BoilerBogeyGearData {
    private BoilerBogeyGearData() {
    }

    public static final float LENGTH = 2.4f;
    public static final int MAX_BONES = 43;

    public static final BoilerBogeyGearVariant[] BY_PAIRS = {
            BoilerBogeyGearPairs0.VARIANT,
            BoilerBogeyGearPairs1.VARIANT,
            BoilerBogeyGearPairs2.VARIANT,
            BoilerBogeyGearPairs3.VARIANT,
            BoilerBogeyGearPairs4.VARIANT
    };
}
