package com.rallarel.loconautics.content.boiler;

import net.minecraft.nbt.CompoundTag;

/**
 * Snapshot of one boiler's fuel and water figures, with the problem check
 * and the per-tick spend.
 */
public final class BoilerSummary {
    // Problem keys, looked up as boiler.stopped.<key>.
    public static final String NO_FUEL = "no_fuel";
    public static final String NO_WATER = "no_water";
    public static final String NOT_LIT = "not_lit";
    public static final String OVERDRAWN = "overdrawn";

    private boolean overdrawn, ignited;
    private float fuel, burnPerTick, waterPerTick;
    private int water;

    /**
     * Unlit with all figures zero, so problem() reports NOT_LIT.
     */
    public BoilerSummary() {
        this(false, 0F, 0F, 0, 0F, false);
    }

    public BoilerSummary(boolean ignited, float fuel, float burnPerTick,
                         int water, float waterPerTick, boolean overdrawn) {
        this.overdrawn = overdrawn;
        this.ignited = ignited;
        this.fuel = fuel;
        this.burnPerTick = burnPerTick;
        this.water = water;
        this.waterPerTick = waterPerTick;
    }

    /** Game time of the last stamp, -1 if never stamped. */
    private long syncedAt = -1L;

    public void stamp(long gameTime) {
        syncedAt = gameTime;
    }

    /** Ticks since the last stamp, or -1 when never stamped. */
    public long ticksAway(long gameTime) {
        return syncedAt < 0L ? -1L : gameTime - syncedAt;
    }

    public boolean fireOut() {
        return !ignited || fuel <= 0F;
    }

    /** ticks of burning covered by the spent fuel */
    public float burnedTicks() {
        // Uses the current burn rate: 5 spent at 0.5 per tick gives 10 ticks. A zero rate gives 0.
        return burnPerTick <= 0F ? 0F : spentFuel / burnPerTick;
    }

    /** @return null while the boiler runs, else the {@code boiler.stopped.*}
     *  key naming the problem */
    public String problem() {
        // The first match wins, so an unlit boiler with no fuel reports not_lit. Water only
        // matters while waterPerTick is above 0.
        if (!ignited) return NOT_LIT;
        if (fuel <= 0F) return NO_FUEL;
        if (waterPerTick > 0F && water <= 0) return NO_WATER;
        if (overdrawn) return OVERDRAWN;
        return null;
    }

    /**
     * Consume one tick's fuel and water: no-op while there is a
     * {@link #problem}.
     */
    public void spendTick() {
        if (problem() != null) return;
        // Fuel is not clamped: 0.5 left with a burn of 1 ends at -0.5, and the next tick stops on
        // NO_FUEL.
        fuel -= burnPerTick;
        spentFuel += burnPerTick;
        if (waterPerTick > 0F) {
            float used = Math.min(waterPerTick, water);
            waterDrawn += used;
            int whole = (int) waterDrawn;
            water = Math.max(0, water - whole);
            waterDrawn -= whole;
            // Water stays whole, while spentWater collects the unrounded amount.
            spentWater += used;
        }
    }

    /** one-line debug dump */
    public String describe() {
        return "ignited=" + ignited + " fuel=" + fuel + " burn=" + burnPerTick
            + " water=" + water + " waterPerTick=" + waterPerTick
            + " spentFuel=" + spentFuel + " spentWater=" + spentWater;
    }

    /*
     * Spent accounting: fuel and water consumed by spendTick(), collected
     * until taken.
     */
    private float spentFuel, spentWater;

    /** Fraction of a water unit used but not yet taken from water. */
    private float waterDrawn;

    /** @return the fuel spent since the last call, and resets it */
    public float takeSpentFuel() {
        float v = spentFuel;
        spentFuel = 0F;
        return v;
    }

    /** @return the water spent since the last call, rounded, and resets it */
    public int takeSpentWater() {
        // The fraction is not carried over: 2.4 returns 2 and resets to 0.
        int whole = Math.round(spentWater);
        spentWater = 0F;
        return whole;
    }

    public boolean hasSpent() {
        // True even for amounts under 0.5 that takeSpentWater rounds to 0.
        return spentFuel > 0F || spentWater > 0F;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Ignited", ignited);
        tag.putBoolean("Overdrawn", overdrawn);
        tag.putFloat("Fuel", fuel);
        tag.putFloat("BurnPerTick", burnPerTick);
        tag.putInt("Water", water);
        tag.putFloat("WaterPerTick", waterPerTick);
        tag.putFloat("SpentFuel", spentFuel);
        tag.putFloat("SpentWater", spentWater);
        tag.putLong("SyncedAt", syncedAt);
        return tag;
    }

    public static BoilerSummary load(CompoundTag tag) {
        // Missing keys read as 0 or false, so an empty tag loads as unlit with nothing spent.
        BoilerSummary s = new BoilerSummary(tag.getBoolean("Ignited"), tag.getFloat("Fuel"),
            tag.getFloat("BurnPerTick"), tag.getInt("Water"), tag.getFloat("WaterPerTick"),
            tag.getBoolean("Overdrawn"));
        s.spentFuel = tag.getFloat("SpentFuel");
        s.spentWater = tag.getFloat("SpentWater");
        // -1 for tags without a stamp.
        s.syncedAt = tag.contains("SyncedAt") ? tag.getLong("SyncedAt") : -1L;
        return s;
    }
}
