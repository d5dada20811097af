package com.rallarel.loconautics.content.hose.rope;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.BodyRef;
import com.rallarel.loconautics.common.strand.StrandEnd;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.DebugLines;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Debug trace of the hose rope. While enabled, logs one [hosetrace] line per rope per tick
 * and notes it on each attached body's force trace. Optional arrows are colour coded:
 * red
 * the pull at an end attached to a body.
 * gray
 * the pull at an end attached to the world.
 * cyan, length scaled
 * the body's measured velocity change between this sample and the last.
 * magenta
 * the damping joint between the ends, when present.
 * The damping joint can be switched off at runtime through {@link HoseDebugCommand}.
 */
public final class HoseRopeTrace {

    private static final double ARROW_LENGTH = 1.5;

    /** Scale on the per-tick velocity change arrow. */
    private static final double DV_ARROW_SCALE = 20.0;
    private static final int ARROW_TTL = 6;
    private static final int PULLS_BODY_COLOR = 0xFF3333;
    private static final int HARMLESS_COLOR = 0x808080;
    private static final int DV_COLOR = 0x00FFFF;
    private static final int JOINT_COLOR = 0xFF00FF;

    /**
     * These switches are static, so one command affects every rope in every level.
     */
    private static boolean enabled = false;
    private static boolean lines = false;
    /** Debug switch that removes the damping joint from every hose rope. */
    private static boolean jointOff = false;

    /**
     * Keyed by rope UUID. Cleared only by toggleEnabled and reset.
     */
    private static final Map<UUID, Sample> SAMPLES = new HashMap<>();

    private static final class Sample {
        /**
         * MIN_VALUE never equals a game time, so a new entry is always sampled.
         */
        long tick = Long.MIN_VALUE;
        boolean haveVelocity;
        final Vector3d winchVelocity = new Vector3d();
        final Vector3d nozzleVelocity = new Vector3d();
    }

    private HoseRopeTrace() {}

    /** Whether the damping joint debug switch is thrown, read by HoseRope. */
    public static boolean jointDisabled() {
        return jointOff;
    }

    public static boolean toggleEnabled() {
        enabled = !enabled;
        // Clearing keeps a re-enabled trace from differencing against velocities from before it
        // was off.
        SAMPLES.clear();
        return enabled;
    }

    public static boolean toggleLines() {
        lines = !lines;
        return lines;
    }

    public static boolean toggleJoint() {
        jointOff = !jointOff;
        return jointOff;
    }

    /** Turns the trace, the arrows and the joint switch back to their defaults. */
    public static void reset() {
        enabled = false;
        lines = false;
        jointOff = false;
        SAMPLES.clear();
    }

    public static String status() {
        return "hose trace " + (enabled ? "on" : "off") + ", arrows " + (lines ? "on" : "off")
                + ", damping joint " + (jointOff ? "DISABLED" : "active");
    }

    static void sample(final HoseRope rope, final ServerLevel level) {
        if (!enabled) {
            return;
        }
        final long now = level.getGameTime();
        final Sample prev = SAMPLES.computeIfAbsent(rope.getUUID(), id -> new Sample());
        // A rope is sampled at most once per game tick, even when prePhysicsTick runs more often.
        if (prev.tick == now) {
            return; // this rope was already sampled this tick
        }
        prev.tick = now;
        final StrandEnd startEnd = rope.endOf(RopeHandle.AttachmentPoint.START);
        final StrandEnd endEnd = rope.endOf(RopeHandle.AttachmentPoint.END);
        final ServerSubLevel winch = startEnd == null ? null : BodyRef.of(level, startEnd.subLevelId()).sub();
        final ServerSubLevel nozzle = endEnd == null ? null : BodyRef.of(level, endEnd.subLevelId()).sub();
        final Vector3d winchVelocity = velocityOf(winch);
        final Vector3d nozzleVelocity = velocityOf(nozzle);
        // On a rope's first sample there is no earlier velocity, so the change reads as zero.
        final Vector3d winchDv = prev.haveVelocity ? new Vector3d(winchVelocity).sub(prev.winchVelocity) : new Vector3d();
        final Vector3d nozzleDv = prev.haveVelocity ? new Vector3d(nozzleVelocity).sub(prev.nozzleVelocity) : new Vector3d();
        // Velocities are stored before the point-count check, so the next difference still has a
        // baseline.
        prev.winchVelocity.set(winchVelocity);
        prev.nozzleVelocity.set(nozzleVelocity);
        prev.haveVelocity = true;
        final List<Vector3d> pts = rope.getPoints();
        final int n = pts.size();
        if (n < 2) {
            return;
        }
        // direction of the rope's pull at each end, from the end point toward its neighbour
        final Vector3d startPull = pts.get(1).sub(pts.get(0), new Vector3d());
        final Vector3d endPull = pts.get(n - 2).sub(pts.get(n - 1), new Vector3d());
        // Lengths are read before normalize, which makes the vectors unit length.
        final double firstActual = startPull.length();
        final double lastActual = endPull.length();
        startPull.normalize();
        endPull.normalize();
        final double current = rope.getCurrentExtension();
        final double desired = rope.getDesiredExtension();
        final Vector3d jointLinear = new Vector3d();
        final Vector3d jointAngular = new Vector3d();
        rope.readJointImpulses(jointLinear, jointAngular);
        final HoseNozzleBlockEntity nozzleBe = nozzleEntity(level, nozzle, endEnd);
        final boolean docked = nozzleBe != null && nozzleBe.isDocked();
        final UUID hatch = nozzleBe == null ? null : nozzleBe.dockHatchSubLevelId();

        final List<String> risks = new ArrayList<>();
        // Reference comparison: both ends resolved to the same sub-level object.
        if (winch != null && winch == nozzle) {
            risks.add("SAME_BODY");
        }
        // A null hatch never equals a UUID, so an undocked nozzle never triggers this.
        if (winch != null && docked && winch.getUniqueId().equals(hatch)) {
            risks.add("NOZZLE_WELDED_TO_WINCH_BODY");
        }
        if (rope.hasJoint()) {
            risks.add("DAMPING_JOINT_ON");
        }
        // Locale.ROOT keeps a dot as the decimal mark. seg0 is actual over rest, segN is compared
        // against a unit segment, and stretch is current minus desired, a difference rather than a
        // ratio.
        final String line = String.format(Locale.ROOT,
                "[hosetrace] t=%d rope=%s winchSub=%s nozzleSub=%s docked=%s hatch=%s pts=%d "
                        + "seg0=%.3f/%.3f segN=%.3f/1.000 len=%.3f desired=%.3f stretch=%.3f "
                        + "winchDv=%s alongStartPull=%.4f nozzleDv=%s alongEndPull=%.4f "
                        + "jointLin=%s jointAng=%s risks=%s",
                now, LogFormat.shortId(rope.getUUID()), LogFormat.shortId(winch), LogFormat.shortId(nozzle),
                docked, LogFormat.shortId(hatch), n,
                firstActual, rope.getFirstSegmentRest(), lastActual, current, desired, current - desired,
                vec(winchDv), winchDv.dot(startPull), vec(nozzleDv), nozzleDv.dot(endPull),
                vec(jointLinear), vec(jointAngular), risks);
        LoconauticsConstants.LOGGER.info(line);
        final Vec3 startAt = toVec(pts.get(0));
        final Vec3 endAt = toVec(pts.get(n - 1));
        // note the trace line on each attached body's force trace
        if (winch != null) {
            // Force trace notes go out even when arrows are off.
            ForceTrace.note(winch, ForceSource.HOSE, pts.get(0), line);
        }
        if (nozzle != null) {
            ForceTrace.note(nozzle, ForceSource.HOSE, pts.get(n - 1), line);
        }
        // Everything below draws arrows, so it needs the lines switch as well.
        if (!lines) {
            return;
        }
        // Slot names include the rope's short id plus a suffix, so each rope's arrows stay apart.
        final String slot = "hose:" + LogFormat.shortId(rope.getUUID());
        // the pull at each end, beside each body's measured velocity change
        DebugLines.arrow(level, slot + ":start", startAt, startAt.add(toVec(startPull).scale(ARROW_LENGTH)),
                winch != null ? PULLS_BODY_COLOR : HARMLESS_COLOR, 0.125F, ARROW_TTL);
        DebugLines.arrow(level, slot + ":end", endAt, endAt.add(toVec(endPull).scale(ARROW_LENGTH)),
                nozzle != null ? PULLS_BODY_COLOR : HARMLESS_COLOR, 0.125F, ARROW_TTL);
        if (rope.hasJoint()) {
            DebugLines.line(level, slot + ":joint", startAt, endAt, JOINT_COLOR, 0.125F, ARROW_TTL);
        }
        arrowForBody(level, slot + ":winchdv", winch, winchDv);
        arrowForBody(level, slot + ":nozzledv", nozzle, nozzleDv);
    }

    /** The body's measured velocity change as a world arrow from its pose position. */
    private static void arrowForBody(final ServerLevel level, final String slot,
                                     @Nullable final ServerSubLevel body, final Vector3d dv) {
        if (body == null) {
            return;
        }
        final Vec3 from = toVec(body.logicalPose().position());
        // A velocity change of 0.05 per tick draws an arrow 1 block long.
        DebugLines.arrow(level, slot, from, from.add(toVec(dv).scale(DV_ARROW_SCALE)), DV_COLOR, 0.125F, ARROW_TTL);
    }

    @Nullable
    private static HoseNozzleBlockEntity nozzleEntity(final ServerLevel level,
                                                      @Nullable final ServerSubLevel body,
                                                      @Nullable final StrandEnd end) {
        if (end == null) {
            return null;
        }
        // The nozzle is looked up at end.local() in the body's level when there is a body,
        // otherwise in the given level.
        final BlockEntity be = (body != null ? body.getLevel() : level).getBlockEntity(end.local());
        return be instanceof HoseNozzleBlockEntity nozzle ? nozzle : null;
    }

    /** The body's measured linear velocity, zero for the world or an invalid body. */
    private static Vector3d velocityOf(@Nullable final ServerSubLevel body) {
        final Vector3d velocity = new Vector3d();
        // The world end and invalid bodies report zero velocity.
        final RigidBodyHandle handle = body == null ? null : RigidBodyHandle.of(body);
        if (handle != null && handle.isValid()) {
            handle.getLinearVelocity(velocity);
        }
        return velocity;
    }

    private static Vec3 toVec(final Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    private static String vec(final Vector3d v) {
        // Four decimals in Locale.ROOT, matching the trace line's format.
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", v.x, v.y, v.z);
    }
}
