package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlock;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The motive layer: converts the axle drive source's live state into propulsion.
 *
 * <ul>
 *   <li><b>On the rails</b>: {@link #applyPropulsion} sets {@code powered} and {@code targetSpeed} from the
 *       consist's power, and {@link #applyDynamics} sets the acceleration limit used to approach that
 *       target.</li>
 *   <li><b>Derailed</b>: the axle drives the wheels directly through the shared gearing formula
 *       ({@link #derailedWheelDrive}).</li>
 * </ul>
 *
 * <p>Stateless.
 */
public final class TrainPropulsion {

    /** Exponent applied to the reference-to-consist mass ratio when scaling acceleration. */
    static final double MASS_EXPONENT = 0.5;
    /** Floor on the achievable acceleration (m/s^2) so a very heavy train can still start moving. */
    static final double MIN_ACCELERATION = 0.75;
    /** Ceiling on the achievable acceleration (m/s^2). */
    static final double MAX_ACCELERATION = 6.0;
    /** m/s^2 to blocks/tick^2 (1 block = 1 m, 20 ticks/s). */
    public static final double MPS2_TO_BPT2 = 0.0025000000000000005;
    /** Last-resort ceiling on the configured top speed (m/s). */
    static final double SAFETY_MAX_SPEED_MPS = 200.0;
    /** Speed (blocks/tick) below which a brake-held train is snapped to rest. */
    static final double STANDSTILL_SPEED = 0.001;

    /**
     * The acceleration (m/s^2) the train may build: the configured base acceleration scaled by the square
     * root of reference mass over consist mass, held within {@code [MIN_ACCELERATION, MAX_ACCELERATION]},
     * then scaled by the driver boost, the drive's power fraction and the track profile's traction boost.
     *
     * <p>Ignores grade.
     */
    static double tractionAccelLimit(final SableTrain train, final double consistMass) {
        // Mass is floored at 1 so a zero or negative mass cannot divide by zero. For example, with
        // base 2, reference 400 and mass 1600, sqrt(0.25) = 0.5 gives 1.0 m/s^2.
        final double eff = Math.max(1.0, consistMass);
        final double ref = LoconauticsConfig.DYNAMICS_REFERENCE_MASS.get();
        final double ramp = LoconauticsConfig.DYNAMICS_BASE_ACCELERATION.get() * Math.pow(ref / eff, MASS_EXPONENT);
        // The clamp applies before the multipliers, so the result can leave [MIN_ACCELERATION,
        // MAX_ACCELERATION]. A power fraction of 0 gives 0 acceleration.
        return Math.max(MIN_ACCELERATION, Math.min(ramp, MAX_ACCELERATION))
                * ConsistPower.driverBoost(train) * drivePowerFraction(train) * tractionBoost(train);
    }

    /** The profile's tuning multiplier on tractive acceleration; 1.0 off-carriage. */
    static double tractionBoost(final SableTrain train) {
        return train.car().carriage() != null ? train.car().carriage().trackProfile().tractionBoost() : 1.0;
    }

    /** Whether the body's carriage sits on a monorail. */
    public static boolean isMonorail(final SableTrain train) {
        return train.car().carriage() != null && train.car().carriage().isOnMonorail();
    }

    /** The configured service deceleration ceiling (m/s^2), flat regardless of mass. */
    public static double brakeDecelLimit() {
        return LoconauticsConfig.DYNAMICS_BASE_DECELERATION.get();
    }

    /** Whether the target has cut the speed ({@code |target| < |speed|}) or pulls against it
     *  ({@code target * speed < 0}). */
    static boolean isBraking(final double target, final double current) {
        // A zero target with non-zero speed is braking. Zero and zero, or an equal target in the
        // same direction, is not.
        return Math.abs(target) < Math.abs(current) || target * current < 0.0;
    }

    /**
     * The deceleration ceiling for the current command: the base deceleration, doubled for a manual
     * counter-drive.
     */
    static double brakeLimit(final SableTrain train, final double target, final double current) {
        // Countering doubles the limit only for manual control. Scheduled or automatic
        // counter-targets keep the base deceleration.
        final boolean countering = ConsistPower.isManual(train) && target * current < 0.0;
        return brakeDecelLimit() * (countering ? 2.0 : 1.0);
    }

    /** Angle of the carriage's forward from horizontal (degrees), in {@code [0, 90]}; 0 on level track. */
    static double inclineDegrees(final SableTrain train) {
        // The carriage must be present here. Unlike tractionBoost, there is no fallback when it is
        // null.
        final Vec3 forward = train.car().carriage().forward();
        final double length = forward.length();
        if (length < 1e-9) return 0.0;
        // The min(1.0) guards against rounding pushing the ratio just above 1, where asin returns
        // NaN. For example, forward (1, 1, 0) gives 0.707 and 45 degrees.
        return Math.toDegrees(Math.asin(Math.min(1.0, Math.abs(forward.y) / length)));
    }

    /** Uphill versus downhill: the carriage forward's vertical component, signed by the live speed or, at
     *  rest, by the axle's rpm sign. */
    static boolean isClimbing(final SableTrain train, final double rpm) {
        final Vec3 forward = train.car().carriage().forward();
        // Near rest (|speed| <= 0.0001), the rpm sign decides direction, and an rpm of exactly 0
        // counts as forward.
        final double travelDir = Math.abs(train.speed()) > 0.0001
                ? Math.signum(train.speed())
                : rpm >= 0 ? 1.0 : -1.0;
        // Slopes with a signed forward.y of 0.0001 or less count as not climbing, including level
        // track.
        return travelDir * forward.y > 0.0001;
    }

    /** The configured top speed (m/s), resolved through {@link AxleGearing#speedCeiling}. */
    public static double speedCeilingMps() {
        return AxleGearing.speedCeiling(LoconauticsConfig.TRAIN_MAX_SPEED.get(), SAFETY_MAX_SPEED_MPS,
                LoconauticsConfig.GEARING_CAP_AT_CREATE_TOP_SPEED.get(), createTopSpeedMps());
    }

    /** The gearing ratio that maps the bearing-axle cap onto the speed ceiling. */
    public static double gearingCeilingRatio() {
        return AxleGearing.ceilingRatio(bearingAxleCapMps(), speedCeilingMps());
    }

    /** The top speed the body may be advanced at (m/s): the larger of the bearing-axle cap and the consist's
     *  peak top speed, never above the speed ceiling. */
    public static double bodySpeedCapMps(final SableTrain train) {
        // Multiplying by 20 turns blocks/tick into m/s before comparing with the m/s caps.
        return Math.min(speedCeilingMps(), Math.max(bearingAxleCapMps(), ConsistPower.peakTopBpt(train) * 20.0));
    }

    /** The geared top speed of the live consist ({@link ConsistPower}) in blocks/tick, falling back to the
     *  bearing-axle cap when there is no power result. */
    public static double gearedTopBpt(final SableTrain train) {
        final ConsistPower.Result power = ConsistPower.resultFor(train);
        return power == null ? bearingAxleCapBpt() : power.gearedTopBpt();
    }

    /** Reads the redstone on each attached {@link BearingAxleBlock}'s plus and minus faces, and its gear
     *  signal, into its block entity. Skipped for derailed and physics-mode trains. */
    static void updateAxleRedstone(final SableTrain train) {
        if (train.isDerailed() || train.isPhysics()) return;
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return;
        final SableTrain.Car car = train.car();
        // A missing or removed sub-level leaves the axles' previous redstone values untouched.
        if (car.subLevelId() == null
                || !(container.getSubLevel(car.subLevelId()) instanceof final ServerSubLevel sub)
                || sub.isRemoved()) return;
        final ServerLevel subLevel = sub.getLevel();
        for (final BearingAxleBlockEntity axle : SubLevelBlocks.findAll(sub, BearingAxleBlockEntity.class)) {
            final BlockPos pos = axle.getBlockPos();
            final BlockState axleState = subLevel.getBlockState(pos);
            // The entity list can still include positions whose block is no longer a bearing axle.
            // Those are skipped so the face lookup only sees axle states.
            if (!(axleState.getBlock() instanceof BearingAxleBlock)) continue;
            final Direction plus = BearingAxleBlock.getPlusFace(axleState);
            final Direction minus = plus.getOpposite();
            // Plus face drives the right input, minus face the left.
            axle.setRightRedstone(subLevel.getSignal(pos.relative(plus), plus) > 0);
            axle.setLeftRedstone(subLevel.getSignal(pos.relative(minus), minus) > 0);
            axle.setGearSignal(BearingAxleBlock.gearSignal(subLevel, pos, axleState));
        }
    }

    /**
     * Sets the train's acceleration limit (blocks/tick^2): a fixed 60 m/s^2 under brake hold, the brake
     * limit while braking, otherwise the traction limit. Skipped for derailed and physics-mode trains.
     */
    static void applyDynamics(final SableTrain train) {
        if (train.isDerailed() || train.isPhysics()) return;
        final boolean braking = isBraking(train.targetSpeed(), train.speed());
        // Brake hold is checked first, so its 60 m/s^2 (0.15 blocks/tick^2) wins over the braking
        // and traction limits.
        final double accelLimit = train.brakeHold() ? 60.0
                : braking ? brakeLimit(train, train.targetSpeed(), train.speed())
                : tractionAccelLimit(train, ConsistPower.tractionMass(train, 1.0));
        // Limits are kept in m/s^2 and converted last. For example, 2 m/s^2 × 0.0025 = 0.005
        // blocks/tick^2.
        train.setAccel(accelLimit * MPS2_TO_BPT2);
    }

    /**
     * The horizontal heading the live axle drives along, signed by its rpm, or {@code null} when the axle
     * is stationary, missing or has no front.
     */
    @Nullable
    public static Vec3 axleDriveHeading(final SableTrain train) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null || train.car() == null || train.car().subLevelId() == null) return null;
        if (!(container.getSubLevel(train.car().subLevelId()) instanceof final ServerSubLevel sub) || sub.isRemoved()) return null;
        final TrainDriveSource axle = driveSourceIn(sub);
        final Direction front = DriveSources.front(axle, sub);
        if (axle == null || front == null) return null;
        final double rpm = axle.effectiveRpm();
        // Below 0.001 rpm the axle counts as stationary, so no heading is reported.
        if (Math.abs(rpm) < 0.001) return null;
        // Y is zeroed so the heading stays horizontal. A vertical front has zero X and Z steps, so
        // it yields a zero vector rather than null.
        return new Vec3(front.getStepX(), 0, front.getStepZ()).scale(Math.signum(rpm));
    }

    /**
     * The sign that maps the axle's rotation sense to travel along the track, via
     * {@link #axleSign(SableTrain, ServerSubLevel, TrainDriveSource)}; the held sign if the sub-level is
     * unavailable.
     */
    public static double axleSign(final SableTrain train) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        // Without a live sub-level, the last stored sign is reused rather than resetting to +1.
        if (container == null || train.car() == null || train.car().subLevelId() == null) return train.axleSign();
        if (!(container.getSubLevel(train.car().subLevelId()) instanceof final ServerSubLevel sub) || sub.isRemoved()) {
            return train.axleSign();
        }
        return axleSign(train, sub, driveSourceIn(sub));
    }

    /** The drive source's power fraction, or 1.0 when there is none. */
    static double drivePowerFraction(final SableTrain train) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        // With no drive source the fraction is 1.0, so tractionAccelLimit is not scaled down.
        if (container == null || train.car() == null || train.car().subLevelId() == null) return 1.0;
        if (!(container.getSubLevel(train.car().subLevelId()) instanceof final ServerSubLevel sub) || sub.isRemoved()) return 1.0;
        final TrainDriveSource axle = driveSourceIn(sub);
        return axle == null ? 1.0 : axle.powerFraction();
    }

    /** The drive source's effective rpm, or 0 when there is none. */
    public static double axleRpm(final SableTrain train) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null || train.car() == null || train.car().subLevelId() == null) return 0.0;
        if (!(container.getSubLevel(train.car().subLevelId()) instanceof final ServerSubLevel sub) || sub.isRemoved()) return 0.0;
        final TrainDriveSource axle = driveSourceIn(sub);
        return axle == null ? 0.0 : axle.effectiveRpm();
    }

    /**
     * The sign that maps the axle's rotation sense to travel along the track: {@code +1} when the axle's
     * front faces along the leading bogey's body forward, {@code -1} when opposed. The held sign is
     * returned while the pose settles or when front or forward is unknown; otherwise the new sign is stored.
     */
    public static double axleSign(final SableTrain train, final ServerSubLevel sub,
                                  final TrainDriveSource axle) {
        final Direction front = DriveSources.front(axle, sub);
        final RailCarriage rail = train.leadingBogeyRail();
        if (front == null || rail == null) return train.axleSign();
        // While the pose settles, the stored sign is neither recomputed nor overwritten.
        if (train.isPoseSettling()) return train.axleSign();
        final Vec3 noseForward = TrainRailAdvance.bodyForward(rail);
        if (noseForward == null) return train.axleSign();
        // Only horizontal components count. A perpendicular front (dot exactly 0) resolves to +1.
        final double dot = front.getStepX() * noseForward.x + front.getStepZ() * noseForward.z;
        final double sign = dot < 0.0 ? -1.0 : 1.0;
        // Storing the sign lets every later fallback return this value.
        train.setAxleSign(sign);
        return sign;
    }

    /**
     * Sets {@code powered}, {@code targetSpeed} and the wheel drive for this tick: derailed trains get the
     * axle's wheel drive, held trains (brake hold or staff) are unpowered with a zero target, and otherwise
     * the consist's power decides.
     */
    static void applyPropulsion(final SableTrain train) {
        // Derailed trains skip target speed entirely and are moved through the wheel drive alone.
        if (train.isDerailed()) {
            train.setPowered(false);
            train.setWheelDrive(derailedWheelDrive(train));
            return;
        }
        // Wheel drive only applies while derailed.
        train.setWheelDrive(0.0);
        // Order matters: brake hold comes before the staff and power checks, so no power source
        // can override it.
        if (train.brakeHold()) {
            train.setPowered(false);
            train.setTargetSpeed(0.0);
            // 0.001 blocks/tick is 0.02 m/s. Slower trains are zeroed so they do not creep under
            // brake hold.
            if (Math.abs(train.speed()) <= STANDSTILL_SPEED) {
                train.setSpeed(0.0);
            }
            return;
        }
        if (consistHeldByStaff(train)) {
            train.setPowered(false);
            train.setTargetSpeed(0.0);
            return;
        }
        final ConsistPower.Result power = ConsistPower.resultFor(train);
        // A manual run with axles counts as driven even when the consist reports no power.
        final boolean driven = power != null && ConsistPower.isManual(train) && !power.axles().isEmpty();
        // With no power result, or no powered axle and no manual run, the train coasts toward a
        // zero target.
        if (power == null || (!power.anyPowered() && !driven)) {
            train.setPowered(false);
            train.setTargetSpeed(0.0);
            return;
        }
        train.setPowered(true);
        // The target must be set before tracing, since the trace reads it.
        train.setTargetSpeed(ConsistPower.targetFor(train));
        traceCommandedState(train, power, driven);
    }

    /** Logs the commanded state once a second while the target speed is non-zero. */
    private static void traceCommandedState(final SableTrain train, final ConsistPower.Result power, final boolean driven) {
        // Logs every 20 ticks, once a second. A target within 1e-6 of zero counts as zero and is
        // not logged.
        if (train.level().getGameTime() % 20L == 0L && !(Math.abs(train.targetSpeed()) < 1e-6)) {
            final AnalogControllerBlockEntity controller = SableTrainDriver.controllerIn(train);
            LoconauticsConstants.LOGGER.info(
                    "[reload301] train {} target {} speed {} scheduleDriven {} station {} stationState {} manual {} driven {} anyPowered {} controller {} power {} scheduleControlled {} ghostCruise {}",
                    train.id().toString().substring(0, 8), train.targetSpeed(), train.speed(),
                    train.isScheduleDriven(),
                    train.currentStation() == null ? "none" : "set", train.stationState(),
                    ConsistPower.isManual(train), driven, power.anyPowered(),
                    controller == null ? "none" : "present",
                    controller == null ? "n/a" : controller.getCurrentPower(),
                    controller != null && controller.isScheduleControlled(),
                    train.ghostCruise());
        }
    }

    /** Whether any sub-level of the connected consist ({@link TrainConsist#connectedThisTick}) is held by
     *  a staff ({@link ExternalForceDerail#staffHolds}). */
    private static boolean consistHeldByStaff(final SableTrain train) {
        final ServerLevel level = train.level();
        if (level == null || train.car() == null) return false;
        for (final UUID id : TrainConsist.connectedThisTick(level, train.car().subLevelId())) {
            // IDs that no longer resolve to a sub-level are skipped. Only a resolved, staff-held
            // sub-level stops the consist.
            final ServerSubLevel sub = SubLevelData.resolve(level, id);
            if (sub != null && ExternalForceDerail.staffHolds(sub)) return true;
        }
        return false;
    }

    /** Create's configured train top speed (m/s). */
    public static double createTopSpeedMps() {
        return AllConfigs.server().trains.trainTopSpeed.get();
    }

    /** The bearing-axle speed cap in m/s: its own config, or Create's top speed if negative. */
    static double bearingAxleCapMps() {
        final double cfg = LoconauticsConfig.BEARING_AXLE_MAX_SPEED.get();
        // Only a negative value falls back to Create's speed. A value of 0 stays a zero cap.
        return cfg < 0 ? createTopSpeedMps() : cfg;
    }

    /** The bearing-axle speed cap in blocks/tick. */
    public static double bearingAxleCapBpt() {
        // Divides by 20 ticks per second. For example, 20 m/s gives 1 block/tick.
        return bearingAxleCapMps() / 20.0;
    }

    /**
     * The wheel drive (blocks/tick) of a derailed train: the axle's geared speed
     * ({@link AxleGearing#gearedSpeed}) clamped to the speed ceiling, or 0 when there is no drive source
     * or no live bogey.
     */
    static double derailedWheelDrive(final SableTrain train) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
        if (container == null) return 0.0;
        final SableTrain.Car car = train.car();
        if (car.subLevelId() == null) return 0.0;
        if (!(container.getSubLevel(car.subLevelId()) instanceof final ServerSubLevel sub) || sub.isRemoved()) return 0.0;
        final TrainDriveSource axle = driveSourceIn(sub);
        if (axle == null) return 0.0;
        // No bogey left to spin: nothing drives.
        if (!SableTrainDriver.anyBogeyAlive(sub, car)) return 0.0;
        final double rpm = axle.effectiveRpm();
        // The cap is in blocks/tick, so 200 m/s gives 10. The clamp is symmetric, so reverse drive
        // is capped too.
        final double cap = speedCeilingMps() / 20.0;
        return Math.max(-cap, Math.min(cap, AxleGearing.gearedSpeed(
                bearingAxleCapBpt(), axle.gearRatio(), rpm)));
    }

    /** @return the train's sub-level drive source, or {@code null} if none. */
    static TrainDriveSource findDriveSource(final SableTrain train, final ServerSubLevelContainer container) {
        final SableTrain.Car car = train.car();
        if (car.subLevelId() == null) return null;
        if (!(container.getSubLevel(car.subLevelId()) instanceof final ServerSubLevel sub) || sub.isRemoved()) return null;
        return driveSourceIn(sub);
    }

    /** The sub-level's mass, via {@link TrainConsist#subLevelMass}. */
    static double liveMass(final ServerSubLevel sub) {
        return TrainConsist.subLevelMass(sub);
    }

    /** Resolves the sub-level's drive source through {@link DriveSources#resolve}. */
    static TrainDriveSource driveSourceIn(final ServerSubLevel sub) {
        return DriveSources.resolve(sub);
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TrainPropulsion() {}
}
