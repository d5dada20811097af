/*
 * Solves drive power once per tick for each consist of coupled trains and publishes the outcome
 * per sub-level. tick clears the per-tick tables and starts a solve from every registered train
 * not yet covered. solveConsist gathers the connected members and gives each car a ±1 orientation
 * relative to the seed. It reads every valid drive source into an Axle, sums forward and reverse
 * strength, solves gearing, derives a target speed (replaced by a manual pull when drivers are
 * aboard) and pushes loads back into each drive. The public getters only read the static tables
 * filled by the last tick, so they return fallbacks or null before the first tick or after clear.
 */
package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.WheelSlip;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConsistPower {

    /**
     * One drive source as read this tick. strength is the absolute effective rpm, and
     * signedStrength carries the push direction in the seed's frame. group is ±1: the push sign,
     * or the facing sign when the drive is idle. railSpeed is signed by the drive's heading in its
     * own car only, and powered is taken from the drive's isPlumbed flag.
     */
    public record Axle(
            java.util.UUID subLevelId,
            BlockPos axleLocalPos,
            BlockPos bogeyLocalPos,
            double strength,
            double signedStrength,
            int group,
            double railSpeed,
            boolean powered
    ) {
    }

    /**
     * The same instance is stored for every member of a consist. targetSpeedBpt starts at 0.0 and
     * gearedTopBpt at the baseline cap; both are filled in through withDrive once gearing and any
     * manual pull are known.
     */
    public record Result(
            double netStrength,
            double forwardStrength,
            double reverseStrength,
            double slipFactor,
            double targetSpeedBpt,
            double gearedTopBpt,
            int forwardCount,
            int reverseCount,
            double totalMass,
            double brakeLoad,
            int memberCount,
            List<Axle> axles
    ) {

        Result withDrive(double target, double geared) {
            return new Result(netStrength, forwardStrength, reverseStrength, slipFactor, target, geared,
                    forwardCount, reverseCount, totalMass, brakeLoad, memberCount, axles);
        }

        public boolean anyPowered() {
            return forwardCount > 0 || reverseCount > 0;
        }

        /**
         * anyPowered counts only powered axles, whereas this checks every read axle whose strength
         * is above zero, powered or not.
         */
        public boolean engineTurning() {
            return axles.stream().anyMatch(axle -> axle.strength() > 0.0);
        }

        /**
         * Any negative group maps to the reverse count and everything else, including zero, to the
         * forward count.
         */
        public int groupSize(int group) {
            return group < 0 ? reverseCount : forwardCount;
        }

        /**
         * Splits the consist mass plus handbrake load evenly over the powered axles of one group,
         * e.g. mass 40 and brake load 8 with 3 forward axles gives 16 each; an empty group gets
         * 0.0.
         */
        public double share(int group) {
            int size = groupSize(group);
            return size <= 0 ? 0.0 : (totalMass + brakeLoad) / (double) size;
        }

        /**
         * A slip factor of 1.0 means one side has no strength, so no group is a minority.
         * Otherwise a group is a minority when its strength is no greater than the other's, so on
         * an exact tie both groups count as minority.
         */
        public boolean isMinority(int group) {
            if (slipFactor >= 1.0) {
                return false;
            }
            double own = group < 0 ? reverseStrength : forwardStrength;
            double other = group < 0 ? forwardStrength : reverseStrength;
            return own <= other;
        }
    }

    /**
     * Rebuilt each tick; every member sub-level of a consist maps to its consist's shared Result.
     */
    private static final Map<UUID, Result> BY_SUB_LEVEL = new HashMap<>();
    /**
     * Kept across ticks unless tick is called with refreshMass, so totalMass is recomputed only on
     * refresh or for seeds not yet cached.
     */
    private static final Map<UUID, Double> MASS_CACHE = new HashMap<>();

    /**
     * Keyed by the drive's packed block position and holding whether it was last seen stopped, so
     * the debug log fires only when that state changes; neither clear nor tick empties it.
     */
    private static final Map<Long, Boolean> OVERSTRESSED_SEEN = new HashMap<>();
    /**
     * Per-member target speed, multiplied by that member's orientation so it is expressed in the
     * member's own forward direction.
     */
    private static final Map<UUID, Double> TARGETS = new HashMap<>();

    private static final Set<UUID> MANUAL = new HashSet<>();

    /**
     * Highest recent geared top speed per member. It survives ticks, decays by peakFall each tick,
     * and loses entries for sub-levels not solved in a tick.
     */
    private static final Map<UUID, Double> PEAK_TOP = new HashMap<>();

    /**
     * Only holds members whose manual acceleration scale differs from 1.0; absent entries read as
     * 1.0.
     */
    private static final Map<UUID, Double> DRIVER_BOOST = new HashMap<>();

    /**
     * Last logged pull line per consist key, so tracePull logs only when the line changes.
     */
    private static final Map<UUID, String> LAST_PULL = new HashMap<>();

    private ConsistPower() {
    }

    @Nullable
    public static Result resultFor(SableTrain train) {
        if (train.car() == null || train.car().subLevelId() == null) {
            return null;
        }
        return BY_SUB_LEVEL.get(train.car().subLevelId());
    }

    /**
     * Returns the fallback when the car has no sub-level, nothing is cached, or the cached mass is
     * zero or negative.
     */
    public static double consistMass(SableTrain train, double fallback) {
        if (train.car() == null || train.car().subLevelId() == null) {
            return fallback;
        }
        Double mass = MASS_CACHE.get(train.car().subLevelId());
        return mass == null || mass <= 0.0 ? fallback : mass;
    }

    /**
     * Divides the mass by the powered axle count of whichever group pushes harder, with forward
     * winning ties. For example, 60 with 3 forward and 1 reverse axle while forward is stronger
     * gives 20; zero pulling axles are treated as one.
     */
    public static double tractionMass(SableTrain train, double fallback) {
        double mass = consistMass(train, fallback);
        Result result = resultFor(train);
        if (result == null) {
            return mass;
        }

        int pulling = result.forwardStrength() >= result.reverseStrength()
                ? result.forwardCount()
                : result.reverseCount();
        return mass / Math.max(1, pulling);
    }

    /**
     * Returns 0.0 when no target was stored for this car in the last tick.
     */
    public static double targetFor(SableTrain train) {
        Double target = TARGETS.get(train.car().subLevelId());
        return target == null ? 0.0 : target;
    }

    public static double peakTopBpt(SableTrain train) {
        if (train.car() == null || train.car().subLevelId() == null) {
            return 0.0;
        }
        return PEAK_TOP.getOrDefault(train.car().subLevelId(), 0.0);
    }

    public static double driverBoost(SableTrain train) {
        return train.car() == null
                ? 1.0
                : DRIVER_BOOST.getOrDefault(train.car().subLevelId(), 1.0);
    }

    public static boolean isManual(SableTrain train) {
        return train.car() != null && MANUAL.contains(train.car().subLevelId());
    }

    /**
     * Also resets the state that tick keeps across ticks: the mass cache, peak tops and pull log.
     */
    public static void clear() {
        BY_SUB_LEVEL.clear();
        MASS_CACHE.clear();
        TARGETS.clear();
        MANUAL.clear();
        PEAK_TOP.clear();
        DRIVER_BOOST.clear();
        LAST_PULL.clear();
        DriveSources.clearCache();
    }

    /**
     * The per-tick tables and the drive-source cache are emptied before solving, so cars that left
     * a consist or lost their drives get no entry from an earlier tick.
     */
    public static void tick(boolean refreshMass) {
        BY_SUB_LEVEL.clear();
        TARGETS.clear();
        MANUAL.clear();
        DRIVER_BOOST.clear();
        DriveSources.clearCache();

        Map<UUID, SableTrain> bySubLevel = new HashMap<>();
        for (SableTrain train : SableTrainRegistry.all()) {
            if (train.car() != null && train.car().subLevelId() != null) {
                bySubLevel.put(train.car().subLevelId(), train);
            }
        }
        if (refreshMass) {
            MASS_CACHE.clear();
        }

        // Holds every sub-level already solved as part of some consist, so each consist is solved
        // once from its first registered member and its other members are skipped as seeds.
        Set<UUID> done = new HashSet<>();
        for (SableTrain seed : SableTrainRegistry.all()) {
            if (seed.car() == null || seed.car().subLevelId() == null) {
                continue;
            }
            if (!done.add(seed.car().subLevelId())) {
                continue;
            }
            solveConsist(seed, bySubLevel, done, refreshMass);
        }

        // Drops peak tops for sub-levels that were not part of any consist this tick.
        PEAK_TOP.keySet().retainAll(done);
    }

    private static void solveConsist(
            SableTrain seed,
            Map<UUID, SableTrain> bySubLevel,
            Set<UUID> done,
            boolean refreshMass
    ) {
        ServerLevel level = seed.level();
        UUID seedId = seed.car().subLevelId();

        List<UUID> members = new ArrayList<>();
        // Only connected cars that are registered trains in the same level join the consist; each
        // is marked done here so it is not solved again as a seed.
        for (UUID id : TrainConsist.connectedThisTick(level, seedId)) {
            SableTrain member = bySubLevel.get(id);
            if (member == null || member.level() != level) {
                continue;
            }
            members.add(id);
            done.add(id);
        }
        // If the connection query yields no usable member, the seed is solved on its own.
        if (members.isEmpty()) {
            members.add(seedId);
        }

        Map<UUID, Integer> orientation = orientations(level, seedId, members, bySubLevel);

        List<Axle> axles = new ArrayList<>();
        List<TrainDriveSource> entities = new ArrayList<>();

        Map<UUID, Map<BlockPos, Double>> driven = new LinkedHashMap<>();
        double forward = 0.0;
        double reverse = 0.0;
        double brakeLoad = 0.0;
        for (UUID id : members) {
            SableTrain member = bySubLevel.get(id);
            // Ghost, derailed and physics cars add no brake load or axles but still receive the
            // shared result below.
            if (member == null || member.isGhost() || member.isDerailed() || member.isPhysics()) {
                continue;
            }

            brakeLoad += TrainBrakes.handbrakeLoadMass(member);
            // The handbrake load is added before this check, so a car whose sub-level is missing
            // or removed still counts toward braking.
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            if (sub == null || sub.isRemoved()) {
                continue;
            }
            int flip = orientation.getOrDefault(id, 1);
            Map<BlockPos, Double> carDriven = new LinkedHashMap<>();

            double carSpeed = WheelSlip.carSpeed(member, sub);
            List<TrainDriveSource> working = new ArrayList<>();
            double carSigned = 0.0;
            // Each read drive is appended to axles and entities together, keeping the two lists
            // index-aligned for the gearing and load loops below.
            for (TrainDriveSource axle : DriveSources.valid(sub)) {
                Axle entry = readAxle(member, sub, axle, flip);
                if (entry == null) {
                    // No usable bogey or rail for this drive: clear its slope and gearing.
                    axle.setSlopeAngle(0.0);
                    axle.resetGearing();
                    continue;
                }
                axles.add(entry);
                entities.add(axle);
                if (entry.powered()) {
                    working.add(axle);
                } else {
                    // Unpowered drives get no slope share; only drives in working are passed to
                    // applySlope.
                    axle.setSlopeAngle(0.0);
                }
                carSigned += entry.signedStrength();
                carDriven.put(entry.bogeyLocalPos(),
                        WheelSlip.surfaceSpeed(member, sub, entry.bogeyLocalPos(), entry.railSpeed(), carSpeed));
                // Zero and positive signed strength count as forward, negative as reverse, so both
                // sums are non-negative.
                if (entry.signedStrength() >= 0.0) {
                    forward += entry.signedStrength();
                } else {
                    reverse += -entry.signedStrength();
                }
            }
            applySlope(member, working, carSigned);
            driven.put(id, carDriven);
        }

        int forwardCount = 0;
        int reverseCount = 0;
        int driving = 0;
        // Group counts include only powered axles, while driving counts every axle with nonzero
        // strength, powered or not.
        for (Axle axle : axles) {
            if (axle.powered()) {
                if (axle.group() < 0) {
                    reverseCount++;
                } else {
                    forwardCount++;
                }
            }
            if (axle.strength() > 0.0) {
                driving++;
            }
        }
        double net = forward - reverse;
        double total = forward + reverse;
        // Slip is the fraction of total strength left after opposing axles cancel: forward 6 and
        // reverse 2 give 4 / 8 = 0.5; with no strength at all it is 1.0.
        double slip = total <= 0.0 ? 1.0 : Math.abs(net) / total;

        // The seed's cached mass is reused between refreshes and is later copied to every member,
        // so any of them can be queried.
        double mass = !refreshMass && MASS_CACHE.containsKey(seedId)
                ? MASS_CACHE.get(seedId)
                : TrainConsist.totalMass(level, seedId);
        MASS_CACHE.put(seedId, mass);

        double baseline = TrainPropulsion.bearingAxleCapBpt();
        Result result = new Result(net, forward, reverse, slip, 0.0, baseline,
                forwardCount, reverseCount, mass, brakeLoad, members.size(), List.copyOf(axles));

        // One Gearing per axle, in the same order as axles and entities.
        AxleGearing.Gearing[] gearing = gearing(entities, axles, result);

        // Speed ceiling converted from per second to per tick at 20 ticks per second.
        double ceiling = TrainPropulsion.speedCeilingMps() / 20.0;
        double gearedNet = 0.0;
        double turningRatio = 0.0;
        double anyRatio = 0.0;
        for (int i = 0; i < axles.size(); i++) {
            gearedNet += axles.get(i).signedStrength() * gearing[i].ratio();
            anyRatio += gearing[i].ratio();
            if (axles.get(i).strength() > 0.0) {
                turningRatio += gearing[i].ratio();
            }
        }

        // The gear ratio is averaged over turning axles, over all axles when none turn, or set to
        // 1.0 with no axles. For example, turning ratios 2 and 1 give 1.5, so a baseline of 0.5
        // yields a geared top of 0.75 unless the ceiling is lower.
        double ratio = driving > 0 ? turningRatio / driving
                : axles.isEmpty() ? 1.0 : anyRatio / axles.size();
        double gearedTop = Math.min(ceiling, baseline * ratio);
        double perAxle = driving == 0 ? 0.0 : gearedNet / driving;
        // Net geared strength is averaged over turning axles, run through the gear curve at ratio
        // 1.0, then clamped to plus or minus the ceiling. For example, signed strengths 16 and -8
        // at ratios 2 and 1 give 24 / 2 = 12 per axle.
        double target = AxleGearing.gearedSpeed(baseline, 1.0, perAxle);
        target = Math.max(-ceiling, Math.min(ceiling, target));

        List<ManualDrive.Driver> drivers = ManualDrive.driversIn(level, members);
        double boost = 1.0;
        // When any member carries a manual driver, the pull result replaces the computed target
        // and sets the acceleration boost, and every member is marked manual.
        if (!drivers.isEmpty()) {
            ManualDrive.Pull pull = ManualDrive.pull(
                    drivers, bySubLevel, orientation, driving > 0, gearedTop, Math.abs(target));
            target = pull.target();
            boost = ManualDrive.accelerationScale(pull.pushers());
            MANUAL.addAll(members);
            tracePull(members, drivers.size(), pull, boost);
        }
        result = result.withDrive(target, gearedTop);

        // Uses the final result so each drive's share and minority flag reflect the consist
        // totals.
        for (int i = 0; i < entities.size(); i++) {
            Axle entry = axles.get(i);
            int group = entry.group();
            entities.get(i).setConsistLoad(result.share(group), result.isMinority(group),
                    group, entry.signedStrength(), net, slip, result.groupSize(group), gearing[i]);
        }

        // Per-tick decay of the peak top: with a brake limit of 4 it is 0.01, so a peak of 1.0
        // facing a new top of 0.5 becomes 0.99 the next tick.
        double peakFall = TrainPropulsion.brakeDecelLimit() * 0.0025000000000000005;
        for (UUID id : members) {
            BY_SUB_LEVEL.put(id, result);
            MASS_CACHE.put(id, mass);
            // The consist target is stored in each member's own direction by its orientation sign.
            TARGETS.put(id, target * orientation.getOrDefault(id, 1));
            PEAK_TOP.merge(id, gearedTop, (was, now) -> Math.max(now, was - peakFall));
            if (boost != 1.0) {
                DRIVER_BOOST.put(id, boost);
            }
            SableTrain member = bySubLevel.get(id);
            if (member != null) {
                // Members skipped in the axle loop get an empty driven-bogey map.
                member.setDrivenBogeys(driven.getOrDefault(id, Map.of()));
                member.setSlipFactor(slip);
            }
        }
    }

    private static void tracePull(
            List<UUID> members,
            int drivers,
            ManualDrive.Pull pull,
            double boost
    ) {
        // Keys the log by the smallest member UUID so the same consist keeps the same key
        // whichever member seeded it.
        java.util.UUID key = members.stream().min(java.util.UUID::compareTo).orElse(null);
        String line = drivers + " drivers, ahead " + pull.ahead() + " back " + pull.back()
                + " boost " + boost;
        // The last line is only stored and compared when at least two drivers are aboard, since
        // the put is short-circuited otherwise.
        if (drivers >= 2 && key != null
                && !line.equals(LAST_PULL.put(key, line))) {
            LoconauticsConstants.LOGGER.info("[multidrive] consist {} {} target {}",
                    LogFormat.shortId(key), line, String.format("%.3f", pull.target()));
            return;

        }
    }

    private static AxleGearing.Gearing[] gearing(
            List<TrainDriveSource> entities,
            List<Axle> axles,
            Result result
    ) {
        // Each drive reports its load from its group's mass share and minority flag; the solver
        // output is then overridden per drive below.
        boolean enabled = LoconauticsConfig.GEARING_ENABLED.get();
        List<AxleGearing.Load> loads = new ArrayList<>(entities.size());
        for (int i = 0; i < entities.size(); i++) {
            int group = axles.get(i).group();
            loads.add(entities.get(i).gearingLoad(result.share(group), result.isMinority(group), enabled));
        }
        AxleGearing.Gearing[] out = AxleGearing.solve(loads,
                LoconauticsConfig.GEARING_OVERDRIVE_SCALE.get(),
                TrainPropulsion.gearingCeilingRatio());

        for (int i = 0; i < entities.size(); i++) {
            TrainDriveSource axle = entities.get(i);
            // With gearing enabled, a drive that is not plumbed and has a gear above zero keeps
            // its selected fixed ratio instead of the solved one.
            if (!enabled || axle.isPlumbed() || axle.gear() <= 0) {
                continue;
            }
            out[i] = new AxleGearing.Gearing(
                    AxleGearing.gearRatio(axle.gear(), axle.maxGearRatio()), axle.maxGearRatio());
        }
        return out;
    }

    private static void applySlope(
            SableTrain train, List<TrainDriveSource> working, double signedStrength
    ) {
        // Only powered drives share the incline; with none there is nothing to set.
        if (working.isEmpty()) {
            return;
        }
        // Slope applies only with a carriage, with slope effects enabled, off monorails, and while
        // the car climbs in its signed push direction.
        boolean climbing = train.car().carriage() != null
                && LoconauticsConfig.SLOPE_EFFECTS_ENABLED.get()
                && !TrainPropulsion.isMonorail(train)
                && TrainPropulsion.isClimbing(train, signedStrength);
        // The incline is divided evenly, e.g. 6 degrees over 3 powered drives gives 2 each;
        // otherwise every powered drive gets 0.
        double share = climbing ? TrainPropulsion.inclineDegrees(train) / working.size() : 0.0;
        for (TrainDriveSource axle : working) {
            axle.setSlopeAngle(share);
        }
    }

    @Nullable
    private static Axle readAxle(
            SableTrain train,
            ServerSubLevel sub,
            TrainDriveSource axle,
            int flip
    ) {
        BlockPos bogeyWorld = axle.driverBogeyPos();
        if (bogeyWorld == null) {
            return null;
        }
        // Moves the bogey from world space into the sub-level's local grid by subtracting the plot
        // center, matching how bogey local positions are stored.
        BlockPos bogeyLocal = bogeyWorld.subtract(sub.getPlot().getCenterBlock());
        if (train.isBogeyOffTrack(bogeyLocal)) {
            return null;
        }
        SableTrain.Bogey bogey = bogeyAt(train, bogeyLocal);
        Direction front = DriveSources.front(axle, sub);
        if (bogey == null || bogey.rail() == null || front == null) {
            return null;
        }
        Vec3 carForward = TrainRailAdvance.bodyForward(bogey.rail());
        if (carForward == null) {
            return null;
        }

        // Horizontal dot of the drive's front with the car's body forward; a near-perpendicular
        // drive has no usable sign and is skipped.
        double alignment = front.getStepX() * carForward.x + front.getStepZ() * carForward.z;
        if (Math.abs(alignment) < 1.0E-6) {
            return null;
        }
        int frontSign = alignment < 0.0 ? -1 : 1;

        // A drive counts as stopped when it has raw rpm but no effective rpm.
        boolean stopped = axle.rawRpm() != 0.0 && axle.effectiveRpm() == 0.0;
        if (stopped != OVERSTRESSED_SEEN.getOrDefault(axle.getBlockPos().asLong(), false)) {
            OVERSTRESSED_SEEN.put(axle.getBlockPos().asLong(), stopped);
            LoconauticsConstants.LOGGER.info("[slipdbg] drive {} stopped {} speed {}",
                    axle.getBlockPos().toShortString(), stopped, axle.rawRpm());
        }
        double rpm = axle.effectiveRpm();
        double strength = Math.abs(rpm);
        // facing puts the drive's front into the seed's frame, and a negative rpm reverses it. For
        // example, a drive facing backward in a flipped car has facing 1, and rpm -32 gives push
        // -1 and signed -32.
        int facing = frontSign * flip;
        int push = rpm < 0.0 ? -facing : facing;
        double signed = strength * push;
        // Wheelset speed at this drive's gear ratio, signed by the drive's heading.
        double railSpeed = AxleGearing.gearedSpeed(
                TrainPropulsion.bearingAxleCapBpt(), axle.gearRatio(), rpm) * frontSign;
        // An idle drive is grouped by where it faces, a turning one by where it pushes.
        return new Axle(sub.getUniqueId(),
                axle.getBlockPos().subtract(sub.getPlot().getCenterBlock()),
                bogeyLocal, strength, signed, strength <= 0.0 ? facing : push,
                railSpeed, axle.isPlumbed());
    }

    @Nullable
    private static SableTrain.Bogey bogeyAt(SableTrain train, BlockPos localPos) {
        // Exact match on local position; null when no bogey sits there.
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            if (bogey.localPos().equals(localPos)) {
                return bogey;
            }
        }
        return null;
    }

    private static Map<UUID, Integer> orientations(
            ServerLevel level,
            UUID seedId,
            List<UUID> members,
            Map<UUID, SableTrain> bySubLevel
    ) {
        Map<UUID, Integer> out = new HashMap<>();

        // Walks the ordered chain giving each car a sign relative to its neighbour, flipping
        // whenever consecutive forwards point apart. Cars without a forward are skipped and do not
        // break the chain.
        List<UUID> order = TrainConsist.orderedChainThisTick(level, seedId);
        Vec3 previous = null;
        int previousFlip = 1;
        for (UUID id : order) {
            Vec3 forward = forwardOf(bySubLevel.get(id));
            if (forward == null) {
                continue;
            }
            int flip = previous == null ? 1 : previous.dot(forward) < 0.0 ? -previousFlip : previousFlip;
            out.put(id, flip);
            previous = forward;
            previousFlip = flip;
        }

        // Members missing from the chain are compared straight to the seed's forward, taking the
        // seed's current sign or its opposite; a missing forward keeps the seed's sign.
        Vec3 reference = forwardOf(bySubLevel.get(seedId));
        int seedFlip = out.getOrDefault(seedId, 1);
        for (UUID id : members) {
            if (out.containsKey(id)) {
                continue;
            }
            Vec3 forward = forwardOf(bySubLevel.get(id));
            out.put(id, reference != null && forward != null && !(reference.dot(forward) >= 0.0)
                    ? -seedFlip : seedFlip);
        }
        // Multiplying by the seed's sign makes the seed +1. For example, chain X, seed, Y with the
        // seed reversed against X and Y matching the seed gives 1, -1, -1, which becomes -1, 1, 1.
        if (seedFlip != 1) {
            out.replaceAll((id, flip) -> flip * seedFlip);
        }
        return out;
    }

    @Nullable
    static Vec3 forwardOf(@Nullable SableTrain train) {
        // Unit forward from the leading bogey's rail, or null when there are no bogeys, no rail,
        // or a near-zero vector.
        if (train == null || train.car() == null || train.car().bogeys().isEmpty()) {
            return null;
        }
        RailCarriage rail = train.leadingBogeyRail();
        if (rail == null) {
            return null;
        }
        Vec3 forward = TrainRailAdvance.bodyForward(rail);
        if (forward == null || forward.lengthSqr() < 1.0E-9) {
            return null;
        }
        return forward.normalize();
    }
}
