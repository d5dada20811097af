package com.rallarel.loconautics.content.cerisene;

import net.neoforged.neoforge.fluids.FluidType;

/**
 * Every tunable number of the Cerisene family in one place, so balancing a behaviour means editing a
 * single named constant instead of hunting magic numbers through blocks, ticks and packaging.
 */
public final class CeriseneTuning {
    /**
     * Constants only; never instantiated. Derived values follow their bases: ENGINE_MAX_HEAT is 4
     * − 1 = 3, and FLUID_TINT packs alpha 200 (0xC8) over the cold tint, giving 0xC8FFFFFF.
     * MAX_HEAT is also the tint divisor, so changing it changes both the tint steps and the debug
     * readout. FLUID_PER_BUCKET follows the platform's bucket volume.
     */
    private CeriseneTuning() {
    }

    /** Light emission of the Cerisene Block, the fluid type and the placed fluid. */
    public static final int LIGHT_LEVEL = 7;

    /** The highest heat level a Cerisene Block can reach. */
    public static final int MAX_HEAT = 4;

    /** The heat ceiling a running combustion engine imparts, one level short of {@link #MAX_HEAT}. */
    public static final int ENGINE_MAX_HEAT = MAX_HEAT - 1;

    /** Chebyshev radius of the heat-source check around a block. */
    public static final int HEAT_RANGE = 2;

    /** Ticks between heat-state transitions. */
    public static final int HEAT_INTERVAL_TICKS = 20;

    /** Chance used when rolling for an explosion. */
    public static final float EXPLOSION_CHANCE = 0.25F;

    /** Ticks before a primed neighbour detonates when the blast chains into it. */
    public static final int CHAIN_DELAY_TICKS = 2;

    /**
     * The chain-reaction brake: detonations allowed per dimension and server tick; further blocks
     * wait until the next tick.
     */
    public static final int MAX_EXPLOSIONS_PER_TICK = 8;

    /** Chebyshev radius of the ignite-surroundings effect. */
    public static final int EFFECT_RADIUS = 2;

    /** Seconds an entity caught in the blast is set alight. */
    public static final int IGNITE_SECONDS = 3;

    /** Strength of the shove away from the blast. */
    public static final double KNOCKBACK = 0.35;

    /** Flammability value. */
    public static final int FLAMMABILITY = 5;

    /** Fire-spread speed. */
    public static final int FIRE_SPREAD_SPEED = 5;

    /** Millibuckets of water per bucket. */
    public static final int WATER_PER_BUCKET = 250;

    /** Processing time in ticks. */
    public static final int PROCESSING_TIME = 200;

    /** Millibuckets one bucket of Cerisene holds. */
    public static final int FLUID_PER_BUCKET = FluidType.BUCKET_VOLUME;

    /** Raw Cerisene per solid block. */
    public static final int RAW_PER_BLOCK = 4;

    /** The cold end of the heat tint (white). */
    public static final int PINK_TINT = 0xFFFFFF;

    /** The hot end of the heat tint (bright red). */
    public static final int RED_TINT = 0xFF3A3A;

    /** The fluid's tint: white at alpha 200. */
    public static final int FLUID_TINT = (200 << 24) | PINK_TINT;
}
