package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.brakes.HandbrakeBlock;
import com.rallarel.loconautics.content.knuckle.KnuckleRailCoupler;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.debug.force.ForceSource;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Brake state and along-rail resistance for train cars: foot, hand and line braking,
 * rolling resistance and slope relief.
 */
public final class TrainBrakes {
    /** Full-scale brake deceleration. */
    public static final double BRAKE_DECEL = 60.0;

    /**
     * The deceleration the wheels can carry before locking; a handbrake asking for more
     * than this locks the wheels.
     */
    static final double WHEEL_GRIP_DECEL = 30.0;

    /** The fraction of handbrake strength kept while the wheels are locked. */
    static final double SKID_FACTOR = 0.7;

    /** Multiplier on the reference mass for the handbrake load. */
    static final double HANDBRAKE_STRESS_WEIGHT = 4.0;

    /** How often to redo the scan for handbrake blocks per sub (10 ticks). */
    private static final int BRAKE_SCAN_TICKS = 10;

    private TrainBrakes() {
    }

    /**
     * Refresh the soft-brake pulse.
     */
    public static void holdSoft(SableTrain t) {
        t.armBrakePulse();
    }

    public static void update(SableTrain t) {
        // Off-rail or free-physics cars have every brake flag cleared.
        if (t.isDerailed() || t.isPhysics()) {
            t.setBraked(false);
            t.setBrakeHard(false);
            t.setBrakeHold(false);
            return;
        }
        var container = SubLevelContainer.getContainer(t.level());
        // Without a container or a live sub-level, the flags keep their previous values.
        if (container == null)
            return;
        SableTrain.Car car = t.car();
        if (car.subLevelId() == null
                || !(container.getSubLevel(car.subLevelId()) instanceof ServerSubLevel platform)
                || platform.isRemoved())
            return;

        // FOOT BRAKING
        t.tickBrakePulse();

        // HAND BRAKING
        double rawHandbrake = handbrakeStrength(platform);
        // The raw value is stored; handbrakeLoadMass works from it, not from the mass-scaled one.
        t.setHandbrake(rawHandbrake);

        // Heavier cars get less out of the same handbrake.
        double parked = Math.min(1.0,
                rawHandbrake / Math.max(1.0, rollingWeightUnclamped(platform)));
        // Locks whenever parked exceeds 0.5: 1.0 × 60 > 30 skids down to 0.7, while 0.5 × 60 = 30
        // does not skid.
        boolean wheelsGiven = parked * BRAKE_DECEL > WHEEL_GRIP_DECEL;
        if (wheelsGiven)
            parked *= SKID_FACTOR;

        // LINE BRAKING
        ConsistBrake.Demand demand = ConsistBrake.demandFor(t);
        // Line demand as a fraction of BRAKE_DECEL, capped at full.
        double line = Math.min(1.0, demand.decel() / BRAKE_DECEL);
        double foot = t.brakePulseActive() ? 1.0 : 0.0;

        // The strongest source wins; hand, line and foot braking do not add up.
        double braking = Math.max(parked, Math.max(line, foot));

        t.setBrakeScale(braking);
        t.setBraked(braking > 0.0);
        // Hold comes from line demand or the foot pulse, never from the handbrake.
        t.setBrakeHold(demand.hold() || t.brakePulseActive());
        t.setBrakeHard(wheelsGiven);
    }

    /**
     * The load mass this train's handbrakes represent.
     */
    public static double handbrakeLoadMass(SableTrain t) {
        // Example: full handbrake (1.0) gives 4× the reference mass.
        return t.handbrake() * LoconauticsConfig.DYNAMICS_REFERENCE_MASS.get() * HANDBRAKE_STRESS_WEIGHT;
    }

    /** A double at brake resolution, for the force trace. */
    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /**
     * The handbrakes found on a sub-level and the game tick of the scan. Blocks may change
     * between scans, so the state is rechecked per block on each call.
     */
    private record BrakeScan(long tick, List<BlockPos> positions) {
    }
    private static final Map<ServerSubLevel, BrakeScan> BRAKE_SCANS = new WeakHashMap<>();

    /** Clamps on the rolling weight multiplier. */
    private static final double MIN_ROLLING_WEIGHT = 0.25;
    private static final double MAX_ROLLING_WEIGHT = 4.0;

    /**
     * Downhill speed along the rail above which slope relief is not applied.
     */
    private static final double SLOPE_RELIEF_DOWNHILL_SPEED = 0.05;

    /**
     * The handbrake strength of a sub-level: the strongest redstone signal reaching a powered
     * handbrake, as a fraction of 15, squared.
     */
    public static double handbrakeStrength(ServerSubLevel platform) {
        ServerLevel level = platform.getLevel();
        long now = level.getGameTime();
        BrakeScan scan = BRAKE_SCANS.get(platform);
        // Rescan with no scan, after 10 ticks, or when the game time has gone backwards.
        if (scan == null || now - scan.tick() >= BRAKE_SCAN_TICKS || now < scan.tick()) {
            List<BlockPos> found = new ArrayList<>();
            SubLevelBlocks.forEachBlock(platform, (pos, state) -> {
                // The stored position is kept fixed even if the iteration reuses a mutable
                // position.
                if (state.getBlock() instanceof HandbrakeBlock) found.add(pos.immutable());
                return true;
            });
            scan = new BrakeScan(now, found);
            BRAKE_SCANS.put(platform, scan);
        }

        int strength = 0;
        for (BlockPos pos : scan.positions()) {
            BlockState state = level.getBlockState(pos);
            // The block may have been replaced since the scan.
            if (!(state.getBlock() instanceof HandbrakeBlock)) continue;
            if (state.getValue(HandbrakeBlock.POWERED)) {
                strength = Math.max(strength, level.getBestNeighborSignal(pos));
            }
            // 15 is the highest redstone signal, so nothing later can raise it.
            if (strength >= 15) break;
        }
        double fraction = strength / 15.0;
        // Squared, so weak signals count little: 7 gives about 0.22, and 15 gives 1.0.
        return fraction * fraction;
    }

    /**
     * The rolling resistance scale for an unpowered, railed, non-following car.
     */
    public static double rollingScale(SableTrain t, ServerSubLevel platform) {
        // Powered, derailed and following cars get no rolling resistance.
        if (t.isPowered() || t.isDerailed() || t.isFollowing())
            return 0.0;
        // Example: configured resistance 3 at weight 2 gives 6/60 = 0.1, which applyResistance
        // turns into a deceleration of 6.
        return Math.min(1.0, LoconauticsConfig.DYNAMICS_ROLLING_RESISTANCE.get() * rollingWeight(platform) / BRAKE_DECEL);

    }

    /**
     * The car's rolling weight as a multiplier on the configured resistance, clamped.
     */
    private static double rollingWeight(ServerSubLevel platform) {
        return Math.max(MIN_ROLLING_WEIGHT,
                Math.min(MAX_ROLLING_WEIGHT, rollingWeightUnclamped(platform)));
    }

    /** Mass relative to the reference mass, or 1.0 when the mass is unknown. */
    private static double rollingWeightUnclamped(ServerSubLevel platform) {
        MassData md = platform == null ? null : platform.getMassTracker();
        // A missing, invalid or non-positive mass counts as the reference mass.
        double mass = md == null || md.isInvalid() ? 0.0 : md.getMass();
        if (mass <= 0.0)
            return 1.0;
        return mass / LoconauticsConfig.DYNAMICS_REFERENCE_MASS.get();
    }


    /**
     * Cancel the along-rail part of gravity for a sub unless it is already moving downhill
     * faster than {@link #SLOPE_RELIEF_DOWNHILL_SPEED}.
     */
    public static void relieveSlopeGravity(ServerSubLevel platform, Vector3d point, Vector3d tangent,
            double deltaSeconds) {
        RigidBodyHandle handle = RigidBodyHandle.of(platform);
        if (handle == null)
            return;
        // Gravity's component along the tangent; its sign depends on which way the tangent points.
        double along = DimensionPhysicsData.getGravity(platform.getLevel()).dot(tangent);
        if (Math.abs(along) < 1e-6)
            return;
        double vTan = handle.getLinearVelocity(new Vector3d()).dot(tangent);
        // A positive product means moving the way gravity pulls, which is downhill. Uphill,
        // stopped or slow downhill cars are still relieved.
        if (vTan * along > SLOPE_RELIEF_DOWNHILL_SPEED)
            return;
        MassData md = platform.getMassTracker();
        // Unlike rolling weight, an unknown mass here is taken as 1.0.
        double mass = md == null || md.isInvalid() ? 1.0 : md.getMass();
        // −m·g·dt along the rail cancels that part of gravity for this step; other directions are
        // untouched.
        Vector3d worldHorizontal = new Vector3d(tangent).mul(-mass * along * deltaSeconds);
        // Body-local before applying.
        Vector3d bodyHorizontal = new Quaterniond(platform.logicalPose().orientation())
                .conjugate().transform(worldHorizontal, new Vector3d());
        ForceTotal chassis = new ForceTotal();
        chassis.applyLinearImpulse(bodyHorizontal);
        handle.applyForcesAndReset(chassis);
        ForceTrace.impulse(platform, ForceSource.SLOPE_RELIEF,
                worldHorizontal, point,
                "along rail gravity " + fmt(along) + " mass=" + fmt(mass));
    }

    /**
     * Decelerate a sub along the rail by up to {@code resistance} times {@link #BRAKE_DECEL},
     * relative to the track host, and push the reaction back onto the host.
     */
    public static void applyResistance(ServerSubLevel platform, ServerSubLevel owner, Vector3d point, Vector3d tangent,
            double deltaSeconds, double resistance, ForceSource source) {
        RigidBodyHandle handle = RigidBodyHandle.of(platform);
        if (handle == null || resistance <= 0.0)
            return;
        // Measured relative to the track body the car rides on.
        Vector3d vel = handle.getLinearVelocity(new Vector3d());
        double vTan = TrackHostMotion.relativeAlongTrack(platform.getLevel(), owner, point, vel, tangent);
        // Skipped when the car is at rest relative to its host.
        if (Math.abs(vTan) < 1e-6)
            return;

        MassData md = platform.getMassTracker();
        double mass = md == null || md.isInvalid() ? 1.0 : md.getMass();
        // Never more than what stops the car within this step.
        double decel = Math.min(BRAKE_DECEL * resistance, Math.abs(vTan) / deltaSeconds);
        // signum makes the impulse oppose the motion relative to the host.
        Vector3d worldHorizontal = new Vector3d(tangent).mul(-mass * decel * deltaSeconds * Math.signum(vTan));
        Vector3d bodyHorizontal = new Quaterniond(platform.logicalPose().orientation())
                .conjugate().transform(worldHorizontal, new Vector3d());
        ForceTotal chassis = new ForceTotal();
        chassis.applyLinearImpulse(bodyHorizontal);
        handle.applyForcesAndReset(chassis);

        // The coupler is told the velocity change, which has no mass in it.
        KnuckleRailCoupler.noteExternal(platform.getUniqueId(),
                -decel * deltaSeconds * Math.signum(vTan));

        ForceTrace.impulse(platform, source, worldHorizontal, point,
                "scale=" + fmt(resistance) + " decel=" + fmt(decel) + " of " + fmt(BRAKE_DECEL)
                        + " against vTan=" + fmt(vTan) + " mass=" + fmt(mass));
        // Only resistance pushes back on the host; slope relief does not.
        TrackHostMotion.pushHost(owner, point, worldHorizontal);
    }
}
