// Stand-in for Create: com.simibubi.create.infrastructure.config.CTrains.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

/** Train settings: speeds in blocks per second, lengths in blocks. */
public class CTrains extends ConfigBase {
    public final ConfigValue<Boolean> trainsCauseDamage = new ConfigValue<>(true);
    public final ConfigValue<Float> trainTopSpeed = new ConfigValue<>(28f);
    public final ConfigValue<Float> trainTurningTopSpeed = new ConfigValue<>(14f);
    public final ConfigInt maxTrackPlacementLength = i(32, 16, 128, "maxTrackPlacementLength",
            "The longest track laid between two ends in one placement.");
}
