package com.rallarel.loconautics.content.smokestack;

import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.simibubi.create.AllSoundEvents;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Exhaust chuff sounds for a smokestack on a moving train. Beats advance with the wheel speed,
 * four per driver turn; every fourth beat is an accented, deeper downbeat.
 *
 * <p>Stateful per stack: {@link #tick} advances the beat phase and voices a chuff on each beat,
 * {@link #idleChuff} voices a single steam puff.
 */
public final class SmokestackExhaust {

    /** Driver diameter in blocks. */
    private static final double DRIVER_DIAMETER = 1.5625;
    /** Chuffs per block of travel: four per driver turn, 4 / (π · {@link #DRIVER_DIAMETER}). */
    private static final double BEATS_PER_BLOCK = 0.8148733086305041;

    /** Minimum ticks between two chuffs. */
    private static final int MIN_BEAT_TICKS = 2;

    /** Wheel speed (blocks/tick) below which the train counts as stopped. */
    private static final double MOVING_SPEED = 0.01;

    /** Wheel speed (blocks/tick) at which the chuff pace is full. */
    private static final double FULL_SPEED = 0.6;

    /** Base chuff loudness at full fire; per-beat accents scale it. */
    private static final float CHUFF_VOLUME = 0.20f;

    /** Idle puff loudness at full fire. */
    private static final float IDLE_CHUFF_VOLUME = 0.25f;

    /** Current beat phase, [0, 1]. */
    private double phase;
    /** Beats fired so far; selects the accent of each chuff. */
    private int beat;
    /** Ticks since the last chuff fired. */
    private int ticksSinceBeat;

    /**
     * The wheel speed to drive a chuff with (blocks/tick): the fastest of the train's speed and
     * its driven-bogey speeds on the containing sub-level. 0 when not on a train, derailed or
     * braking hard.
     */
    public static double wheelSpeed(BlockPos pos) {
        ClientSubLevel sub = Sable.HELPER.getContainingClient(pos);
        if (sub == null) return 0;
        SableTrainClientRegistry.TrainMarker m = SableTrainClientRegistry.get(sub.getUniqueId());
        if (m == null || m.derailed() || m.brakeHard()) return 0;
        double dt = Math.abs(m.speed());
        // A driven bogey can turn faster than the train moves, so the fastest wheel sets the beat;
        // abs() makes reversing count the same as running forward.
        for (float v : m.drivenBogeys().values()) dt = Math.max(dt, Math.abs(v));
        return dt;
    }

    /**
     * A 0–1 speed scale: wheel speed relative to {@link #FULL_SPEED}, clamped.
     */
    public static float pace(double wheelSpeed) {
        // Example: 0.3 blocks/tick gives 0.5, and anything at or above 0.6 gives 1.
        return (float) Mth.clamp(wheelSpeed / FULL_SPEED, 0, 1);
    }

    public static boolean isMoving(double wheelSpeed) {
        // Inclusive, so exactly 0.01 blocks/tick already counts as moving.
        return wheelSpeed >= MOVING_SPEED;
    }

    /**
     * Advance one game tick; when a beat boundary is reached, voice a chuff. Returns true if a
     * chuff was played. Stopping resets the phase.
     */
    public boolean tick(Level level, Vec3 at, double wheelSpeed, int firePower) {
        // Counted even while stopped, so after a long stop the first beat is not held back by
        // MIN_BEAT_TICKS.
        ticksSinceBeat++;
        if (!isMoving(wheelSpeed)) {
            phase = 0;
            return false;
        }
        // Clamped at 1 so a beat held back by MIN_BEAT_TICKS never banks extra beats. Example: 0.6
        // blocks/tick adds about 0.49 per tick, about one chuff every 2 ticks. Above about 0.61
        // blocks/tick the 2-tick minimum limits the pace.
        phase = Math.min(phase + wheelSpeed * BEATS_PER_BLOCK, 1.0);
        if (phase < 1.0 || ticksSinceBeat < MIN_BEAT_TICKS) return false;
        // Because of the clamp, phase is exactly 1 here, so this always leaves 0 and no overshoot
        // is carried into the next beat.
        phase -= 1.0;
        ticksSinceBeat = 0;
        chuff(level, at, wheelSpeed, firePower);
        return true;
    }

    /**
     * Voice a single steam puff, scaled by fire power, with a little pitch jitter.
     */
    public void idleChuff(Level level, Vec3 at, int firePower) {
        // firePower 0 gives 0.35 and 15 gives 1.0, so the puff is never silent while the fire is
        // out.
        float fire = 0.35f + 0.65f * firePower / 15f;
        // Jitter of ±0.05 gives pitch 0.90 to 1.00.
        float pitch = 0.95f + (level.random.nextFloat() - 0.5f) * 0.10f;
        AllSoundEvents.STEAM.playAt(level, at, IDLE_CHUFF_VOLUME * fire, pitch, false);
    }

    /** Reset the beat phase. */
    public void reset() {
        // beat and ticksSinceBeat are kept, so the accent pattern carries on after a reset.
        phase = 0;
    }

    private void chuff(Level level, Vec3 at, double wheelSpeed, int firePower) {
        float pace = pace(wheelSpeed);
        float fire = 0.35f + 0.65f * firePower / 15f;
        // Every fourth beat is the loud downbeat; the other even beats are medium, odd beats soft.
        boolean downbeat = (beat % 4) == 0;
        float accent = downbeat ? 1.5f : (beat % 2) == 0 ? 0.75f : 0.45f;
        // Example: a downbeat at full fire and full pace is 0.20·1.5 = 0.30, and a soft beat with
        // no fire at standstill pace is 0.20·0.45·0.35·0.6 ≈ 0.019.
        float volume = CHUFF_VOLUME * accent * fire * (0.6f + 0.4f * pace);
        // The downbeat sits lower in pitch; pitch rises with pace, plus a little jitter.
        float trailPitch = (downbeat ? 0.8f : 1.17f) * (0.90f + 0.20f * pace) + (level.random.nextFloat() - 0.5f) * 0.06f;
        // Before jitter, downbeats land at 0.72 to 0.88 and other beats at about 1.05 to 1.29,
        // across pace 0 to 1.
        AllSoundEvents.STEAM.playAt(level, at, volume, trailPitch, false);
        beat++;
    }
}
