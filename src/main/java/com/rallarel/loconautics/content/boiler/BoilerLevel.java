package com.rallarel.loconautics.content.boiler;

/**
 * Boiler level arithmetic.
 */
public final class BoilerLevel {

    /** Keeps floor() from dropping a value that lands a hair under a whole number. */
    private static final float EPSILON = 0.001F;

    private BoilerLevel() {}

    /** Levels the boiler's capacity allows: {@code floor(capacity)}. */
    public static int sizeLevels(float capacity) {
        // For example, a capacity of 2.9999 gives 3 levels rather than 2.
        return (int) Math.floor(capacity + EPSILON);
    }

    /** Levels the firebox heat allows, {@code levelsPerFirebox} per unit of heat. */
    public static int fireLevels(float heat, int levelsPerFirebox) {
        // For example, heat 0.5 at 4 levels per firebox gives 2.
        return (int) Math.floor(heat * levelsPerFirebox + EPSILON);
    }

    /** The level bounded by size, fire and {@code maxLevel}, never below zero. */
    public static int level(int sizeLevels, int fireLevels, int maxLevel) {
        // Negative size or fire levels come out as 0.
        return Math.max(0, Math.min(Math.min(sizeLevels, fireLevels), maxLevel));
    }

    /** The level times su per level times the pressure fraction clamped to [0, 1]. */
    public static float poolSu(int level, float suPerLevel, float pressureFraction) {
        return level * suPerLevel * Math.max(0F, Math.min(1F, pressureFraction));
    }

    /** Warmup length in ticks: the base plus {@code perSizeLevelTicks} for each size level above 3. */
    public static int warmupTicks(int sizeLevels, int baseTicks, int perSizeLevelTicks) {
        // For example, size 5, base 100 and 20 per level give 140 ticks; sizes of 3 or less give
        // the base alone.
        return baseTicks + perSizeLevelTicks * Math.max(0, sizeLevels - 3);
    }
}
