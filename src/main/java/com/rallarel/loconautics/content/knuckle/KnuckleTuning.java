/*
 * Holds the knuckle coupler's fixed constants and a set of mutable static knobs that other code
 * reads directly, such as KnuckleJoint reading springStiffness, REST_LENGTH, MAX_ACCEL and trace.
 * addBranch hangs a knuckle command subtree under a caller-supplied root, where each knob can be
 * shown or set within bounds, trace toggled, and the knobs reset. clipForGap turns a hinge gap
 * into animation clip time using the current open and close gaps.
 */
package com.rallarel.loconautics.content.knuckle;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Live knobs for the Knuckle Coupler, adjustable through the {@code knuckle} command branch.
 *
 * <p>{@code reset} restores exactly the defaults.</p>
 */
public final class KnuckleTuning {

    // --- Position ease ---
    public static final double DEFAULT_CONNECT_DISTANCE = 1.5;

    public static final double DEFAULT_MATE_OPEN_GAP = 2.5;

    public static final double DEFAULT_MATE_CLOSE_GAP = 2.05;

    public static final double DEFAULT_POSITION_LERP = 0.35;

    /**
     * KnuckleJoint damps with 2·sqrt(stiffness), so the default 20000 gives about 282.8.
     */
    public static final double DEFAULT_SPRING_STIFFNESS = 20000;
    public static final double DEFAULT_MAX_BIAS_SPEED = 1.0;

    /**
     * KnuckleJoint eases the spring length as startGap + (REST_LENGTH − startGap)·gain, so a start
     * gap of 2.5 at gain 0.5 targets 2.25.
     */
    public static final double REST_LENGTH = 2.0;

    // --- Attach handshake ---

    public static final int ENGAGE_TICKS = 8;
    public static final int ROTATE_LOCK_TICKS = 40;
    public static final int COUPLE_LOCK_TICKS = 60;

    /**
     * Scaled by the reduced mass of the two bodies to cap the motor force: two 1000-mass bodies
     * give 500·60 = 30000.
     */
    public static final double MAX_ACCEL = 60;

    // --- Lifecycle ---

    public static final double WATCH_REACH = 6.0;

    public static final double BREAK_DISTANCE = 8.0;

    public static final int MISSING_PARTNER_SCANS = 4;

    // --- Rope ---

    public static final double BAUMGARTE = 0.2;
    public static final double SLOP = 0.002;
    public static final double A_MIN = 0.2;
    public static final int SWEEPS = 8;
    public static final double MAX_DS = 40;

    public static final double DEEP_ERROR_START = 0.3;
    public static final double DEEP_ERROR_SPAN = 0.5;
    public static final double DEEP_BIAS_SPEED = 6.0;

    public static final double FRONT_SLACK = 0.25;
    public static final double OPPOSED_DOT = -0.4;
    public static final double MAX_OFFSET = 0.3;
    public static final double MAX_TILT_SIN = 0.05;

    /**
     * Matches the last keyframe time, 2.0, in the renderer's animation tables.
     */
    public static final float CLIP_LENGTH = 2;

    public static double connectDistance = DEFAULT_CONNECT_DISTANCE;
    public static double mateOpenGap = DEFAULT_MATE_OPEN_GAP;
    public static double mateCloseGap = DEFAULT_MATE_CLOSE_GAP;
    public static double positionLerp = DEFAULT_POSITION_LERP;
    /**
     * When on, KnuckleJoint logs gap and length for each joint at most once per 20 game ticks.
     */
    public static boolean trace;
    public static double springStiffness = DEFAULT_SPRING_STIFFNESS;
    public static double maxBiasSpeed = DEFAULT_MAX_BIAS_SPEED;

    private KnuckleTuning() {
    }

    // Maps the hinge gap to clip time: 0 at the open gap, CLIP_LENGTH at the close gap.
    public static float clipForGap(double hingeGap) {
        // With defaults the span is 0.45: a gap of 2.275 maps to 0.5·2 = 1.0, anything at or above
        // 2.5 to 0, and anything at or below 2.05 to 2.
        double span = mateOpenGap - mateCloseGap;
        if (span <= 1e-6) {
            // The command bounds let close reach or pass open, so a zero or negative span becomes
            // a step at the close gap instead of dividing by it.
            return hingeGap <= mateCloseGap ? CLIP_LENGTH : 0.0f;
        }
        return (float) (Mth.clamp((mateOpenGap - hingeGap) / span, 0.0, 1.0) * CLIP_LENGTH);
    }

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        root
                .then(Commands.literal("knuckle")
                        .then(value("hitbox", 0.1, 6.0, () -> connectDistance, v -> connectDistance = v))
                        .then(value("open", 0.1, 8.0, () -> mateOpenGap, v -> mateOpenGap = v))
                        .then(value("close", 0.1, 8.0, () -> mateCloseGap, v -> mateCloseGap = v))
                        .then(value("lerp", 0.0, 4.0, () -> positionLerp, v -> positionLerp = v))
                        .then(value("spring", 100.0, 1.0e6, () -> springStiffness, v -> springStiffness = v))
                        .then(value("bias", 0.05, 10.0, () -> maxBiasSpeed, v -> maxBiasSpeed = v))
                        .then(Commands.literal("trace").executes(ctx -> {
                            // Has no default constant, so reset below leaves it as it is.
                            trace = !trace;
                            return report(ctx.getSource(), "trace " + (trace ? "on" : "off"));
                        }))
                        .then(Commands.literal("reset").executes(ctx -> {
                            connectDistance = DEFAULT_CONNECT_DISTANCE;
                            mateOpenGap = DEFAULT_MATE_OPEN_GAP;
                            mateCloseGap = DEFAULT_MATE_CLOSE_GAP;
                            positionLerp = DEFAULT_POSITION_LERP;
                            springStiffness = DEFAULT_SPRING_STIFFNESS;
                            maxBiasSpeed = DEFAULT_MAX_BIAS_SPEED;
                            return report(ctx.getSource(), "knuckle tuning reset");
                        })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> value(String name, double min, double max,
                                                                    DoubleSupplier get, DoubleConsumer set) {
        // Bare name prints the current value; with an argument, Brigadier rejects values outside
        // [min, max] before the setter runs.
        return Commands.literal(name)
                .executes(ctx -> report(ctx.getSource(), name + " = " + fmt(get.getAsDouble())))
                .then(Commands.argument("value", DoubleArgumentType.doubleArg(min, max))
                        .executes(ctx -> {
                            set.accept(DoubleArgumentType.getDouble(ctx, "value"));
                            // Reads the value back through the getter, so the reply shows what was
                            // stored.
                            return report(ctx.getSource(), name + " = " + fmt(get.getAsDouble()));
                        }));
    }

    static String fmt(double v) {
        // Three decimals, in the default locale's number format.
        return String.format("%.3f", v);
    }

    private static int report(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal("[knuckle] " + message), false);
        // Returned as the command result, counting one success.
        return 1;
    }
}
