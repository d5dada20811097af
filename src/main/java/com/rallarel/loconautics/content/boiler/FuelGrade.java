package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Fuel's contribution to the boiler level, in {@link BoilerLevel}'s terms:
 * a grade sets the level steps one firebox's fire is worth, read from config.
 */
public enum FuelGrade implements StringRepresentable {
    POOR, NORMAL, PREMIUM;

    public static final Codec<FuelGrade> CODEC = StringRepresentable.fromEnum(FuelGrade::values);

    @Override
    public String getSerializedName() {
        // CODEC reads and writes these lowercase names, so renaming a constant changes the
        // accepted strings.
        return name().toLowerCase();
    }

    /** the level-step worth of one firebox burning this fuel */
    public int levelsPerFirebox() {
        // Read from config on every call, not cached.
        return switch (this) {
            case POOR -> LoconauticsConfig.FIRE_LEVELS_POOR.get();
            case NORMAL -> LoconauticsConfig.FIRE_LEVELS_NORMAL.get();
            case PREMIUM -> LoconauticsConfig.FIRE_LEVELS_PREMIUM.get();
        };
    }
}
