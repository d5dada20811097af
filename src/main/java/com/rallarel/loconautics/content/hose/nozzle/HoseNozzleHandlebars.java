package com.rallarel.loconautics.content.hose.nozzle;

/**
 * Shared by the fallback renderer and the Flywheel visual so both pose the bars identically.
 */
public final class HoseNozzleHandlebars {
    /** Largest fold angle of each handlebar, in degrees. */
    public static final float RETRACT_DEGREES = 30f;

    /** Handlebar hinge points in block space: x for each bar, shared y. */
    public static final float LEFT_PIVOT_X = 5.5f / 16f;
    public static final float RIGHT_PIVOT_X = 10.5f / 16f;
    public static final float PIVOT_Y = 4.45f / 16f;

    private HoseNozzleHandlebars() {}
}
