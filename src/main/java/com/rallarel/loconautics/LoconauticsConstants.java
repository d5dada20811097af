/*
 * Holds the mod's shared constants: its namespace, two loggers, the network protocol number,
 * tuning values for ghost carriages, maneuvers, tanks and track collision heights, and a helper
 * that builds resource locations in the mod's namespace. Every field is a static final, and the
 * private constructor keeps the class from being instantiated.
 */
package com.rallarel.loconautics;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoconauticsConstants {
    public static final String MOD_ID = "loconautics";

    private LoconauticsConstants() {
    }

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A separately named logger, so trace output can be switched on or off through logging
     * configuration without affecting LOGGER.
     */
    public static final Logger TRACE = LoggerFactory.getLogger("com.rallarel.loconautics.trace");

    public static final int NETWORK_VERSION = 86;

    public static final String CARRIAGE_NAME_INFIX = " Carriage ";

    public static final int CREATE_CARRIAGE_MIDDLE = 1;

    public static final String GHOSTCREATE_TAG = "[ghost]";

    public static final int GHOSTCREATE_WARN_TICKS = 200;

    public static final int GHOSTCREATE_PORTAL_RETRY_TICKS = 20;

    public static final double GHOSTCREATE_GAP_TOLERANCE_BLOCKS = 0.75;

    public static final double GHOSTCREATE_NOMINAL_SLACK_BLOCKS = 1.5;

    public static final double GHOSTCREATE_REPAIR_EPSILON_BLOCKS = 0.02;

    public static final int GHOSTCREATE_REPAIR_STEPS = 8;

    public static final double GHOSTCREATE_HINGE_TOLERANCE_BLOCKS = 0.75;

    public static final int MANEUVER_DEAD_END_RETRY_TICKS = 100;

    public static final int MANEUVER_DEFAULT_PERCENT = 10;

    public static final int MANEUVER_MAX_PERCENT = 75;

    public static final double MANEUVER_REVERSAL_MARGIN = 2.0;

    public static final double MANEUVER_JUNCTION_CLEAR = 1.0;

    public static final int MANEUVER_REVERSAL_MAX_TRIES = 128;

    public static final double MANEUVER_BERTH_GAP = 6.0;

    public static final int INDUSTRIAL_TANK_MAX_WIDTH = 5;

    public static final double RAIL_HEAD_HEIGHT = 0.3125; // 5/16
    public static final double TRACK_COLLISION_HEIGHT = 0.125; // 2/16

    public static final ResourceLocation RAILWAYS_MONORAIL_MATERIAL = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("railways", "monorail");
    public static final ResourceLocation RAILWAYS_UNIVERSAL_TRACK = net.minecraft.resources.ResourceLocation
        .fromNamespaceAndPath("railways", "universal");

    public static final double MONORAIL_COLLISION_HEIGHT = 0.9375; // 15/16
    /**
     * Sits half a sixteenth (0.03125) above the monorail collision height, giving 0.9375 + 0.03125
     * = 0.96875.
     */
    public static final double MONORAIL_PAD_FLOOR = MONORAIL_COLLISION_HEIGHT + 0.03125;

    /**
     * Builds an id in the mod namespace; for example id("foo") yields loconautics:foo.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
