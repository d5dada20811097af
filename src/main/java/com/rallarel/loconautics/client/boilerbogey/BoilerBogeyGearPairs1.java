/*
 * Gives the one-wheel-pair variant by reusing BoilerBogeyGearPairs0's variant object, so a boiler
 * bogey with one pair draws exactly like the bare chassis.
 */
package com.rallarel.loconautics.client.boilerbogey;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Placeholder for the gear animation of 1 wheel pair(s), whose exported data is not in the tree:
 * it shows the bare chassis of {@link BoilerBogeyGearPairs0}.
 */
@OnlyIn(Dist.CLIENT)
final class BoilerBogeyGearPairs1 {
    static final BoilerBogeyGearVariant VARIANT = BoilerBogeyGearPairs0.VARIANT;

    private BoilerBogeyGearPairs1() {
    }
}
