// Stand-in for Create: com.simibubi.create.infrastructure.config.CTrains.
package com.simibubi.create.infrastructure.config;

/** Train settings, in blocks per second. */
public class CTrains {
    public final ConfigValue<Boolean> trainsCauseDamage = new ConfigValue<>(true);
    public final ConfigValue<Float> trainTopSpeed = new ConfigValue<>(28f);
    public final ConfigValue<Float> trainTurningTopSpeed = new ConfigValue<>(14f);
}
