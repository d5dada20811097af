package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.LocomotiveHardware;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Finds the player-driven cars of a linked train and the signed along-rail velocity
 * the train should be driven at.
 *
 * <p>One velocity is chosen for all drivers so that the cars move together and the
 * couplings stay closed.
 */
public final class ManualDrive {
    /**
     * Acceleration scales for several drivers pulling the same way: one driver uses 1.0×,
     * two drivers 1.5×, three or more 2×.
     */
    static final double TWO_DRIVER_ACCELERATION = 1.5;
    static final double THREE_DRIVER_ACCELERATION = 2.0;

    public static final double COUNTER_BRAKE = 2.0;

    /** A locomotive held in reverse only runs at a quarter of the top speed. */
    private static final double REVERSE_DIVISOR = 4.0;

    /** Targets this close to zero count as neither forward nor reverse. */
    private static final double IDLE_TARGET = 1.0e-4;

    /** Last logged curve state per controller, so the trace only logs changes. */
    private static final Map<AnalogControllerBlockEntity, Boolean> CURVE_TRACE = new WeakHashMap<>();

    private ManualDrive() {
    }

    /** One player-driven link: the analog controller and the sub-level it is on. */
    record Driver(AnalogControllerBlockEntity controller, ServerSubLevel sub) {
    }

    /**
     * The net of where the drivers are trying to go. {@code target} is signed along the
     * rail; {@code ahead} and {@code back} count the drivers pushing forward and in
     * reverse.
     */
    record Pull(double target, int ahead, int back) {
        /** How many engines work the group forward or in reverse beyond those opposing them. */
        int pushers() {
            // Net engines, not total: three forward and one in reverse give 2, which
            // accelerationScale turns into 1.5×.
            return Math.abs(ahead - back);
        }
    }

    /** Each player-driven controller in {@code members}: its analog controller and sub-level. */
    static List<Driver> driversIn(ServerLevel level, List<UUID> members) {
        List<Driver> drivers = new ArrayList<>();
        for (UUID id : members) {
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            if (sub == null || sub.isRemoved())
                continue;
            for (AnalogControllerBlockEntity c : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class)) {
                // A controller counts only while it has a user or is locked, and never while a
                // schedule controls it, even if held.
                if ((!c.hasUser() && !c.isLocked()) || c.isScheduleControlled())
                    continue;
                // Hardware must exist for the controller to drive anything.
                if (!LocomotiveHardware.hasTransmissionFor(sub, c))
                    continue;
                drivers.add(new Driver(c, sub));
            }
        }
        return drivers;
    }

    /**
     * The net order from every driver's lever. Equal numbers of forward and reverse
     * drivers cancel to a zero target; otherwise the larger side wins with its fastest
     * target.
     *
     * @param gearedTop  the geared top speed, used for the curve limit
     * @param rpmTop     the top speed the lever commands
     */
    static Pull pull(List<Driver> drivers, Map<UUID, SableTrain> cars, Map<UUID, Integer> orientation,
            boolean engineTurning, double gearedTop, double rpmTop) {
        int ahead = 0;
        int back = 0;
        double aheadTarget = 0;
        double backTarget = 0;
        for (Driver d : drivers) {
            UUID id = d.sub().getUniqueId();
            SableTrain car = cars.get(id);
            if (car == null)
                continue;
            // A car with no orientation entry is taken as unflipped (1).
            double t = seedTarget(d, car, orientation.getOrDefault(id, 1), engineTurning, gearedTop, rpmTop);

            // Targets within ±IDLE_TARGET count for neither side, so they add no driver to either
            // count.
            if (t > IDLE_TARGET) {
                ahead++;
                aheadTarget = Math.max(aheadTarget, t);
            } else if (t < -IDLE_TARGET) {
                back++;
                // Reverse targets are negative, so min keeps the fastest reverse one.
                backTarget = Math.min(backTarget, t);
            }
        }

        if (ahead == back)
            // Neutral or opposed equally.
            return new Pull(0.0, ahead, back);
        // Example: forward targets 0.8 and 1.2 against one reverse -0.3 give Pull(1.2, 2, 1).
        return new Pull(ahead > back ? aheadTarget : backTarget, ahead, back);
    }

    /** Acceleration scale for the number of net pushers. */
    static double accelerationScale(int pushers) {
        if (pushers >= 3)
            return THREE_DRIVER_ACCELERATION;
        if (pushers == 2)
            return TWO_DRIVER_ACCELERATION;
        return 1.0;
    }

    /**
     * The signed along-rail velocity one driver's lever is asking for, or 0.0 if it
     * is not asking for any.
     */
    static double seedTarget(Driver d, SableTrain car, int flip,
            boolean engineTurning, double gearedTop, double rpmTop) {
        AnalogControllerBlockEntity c = d.controller();
        int input = c.heldInput();
        boolean onCurve = car.car().carriage() != null && car.car().carriage().isOnCurve();

        if (c.isLocked()) {
            // Capture the cruise speed on engage, and again while the lever is held off a curve.
            if (Double.isNaN(c.cruiseSpeed()) || input != 0 && !onCurve)
                c.setCruiseSpeed(car.speed());
            // put returns the previous state, so this logs on the first sight of a controller and
            // on each change.
            Boolean was = CURVE_TRACE.put(c, onCurve);
            if (was == null || was != onCurve)
                LoconauticsConstants.LOGGER.info(
                        "[cruisecurve] onCurve {} input {} speed {} cruise {}",
                        onCurve, input, String.format("%.4f", car.speed()),
                        String.format("%.4f", c.cruiseSpeed()));
            // A locked controller with the lever held falls through to the plain lever order
            // below.
            if (input == 0) {
                double mag = c.cruiseSpeed() * flip;
                // copySign keeps the direction while capping the size: cruise 0.9, flip -1 and
                // curveTop 0.5 give -0.5.
                return onCurve ? Math.copySign(Math.min(Math.abs(mag), curveTop(gearedTop)), mag) : mag;
            }
        }

        // No lever, no turning engine or no rail direction means no order.
        Vec3 forward = ConsistPower.forwardOf(car);
        if (input == 0 || !engineTurning || forward == null)
            return 0.0;

        // Controller faces the cab, so the bogies point the opposite way.
        Direction ahead = c.getBlockState().getValue(AnalogControllerBlock.FACING).getOpposite();
        Vector3d along = new Vector3d(ahead.getStepX(), 0.0, ahead.getStepZ());
        d.sub().logicalPose().transformNormal(along, along);
        // Horizontal dot product; it is near zero when the controller faces across the rail, and
        // that gives no order.
        double inRail = along.x * forward.x + along.z * forward.z;
        if (Math.abs(inRail) < 1e-6)
            return 0.0;

        double sign = inRail < 0 ? -1.0 : 1.0;
        double top = onCurve ? Math.min(rpmTop, curveTop(gearedTop)) : rpmTop;
        double mag = input * sign * flip;
        // Reverse is quartered and input scales both ways: top 1.0, input -1, sign 1 and flip 1
        // give -0.25; input 1 gives 1.0.
        return input < 0 ? top / REVERSE_DIVISOR * mag : top * mag;
    }

    /**
     * The top speed allowed on a curve: Create's turning top speed per tick, raised by the
     * ratio of the geared top speed to the bearing axle cap when that ratio is above one.
     */
    static double curveTop(double gearedTop) {
        double bearing = TrainPropulsion.bearingAxleCapBpt();
        // Dividing by 20 turns the per-second config into per tick. Example: 8 gives 0.4, and
        // gearedTop 1.2 over bearing 0.6 doubles that to 0.8. A bearing cap of 0 or less leaves
        // the ratio at 1.
        return AllConfigs.server().trains.trainTurningTopSpeed.getF() / 20.0
                * (bearing > 0.0 ? Math.max(1.0, gearedTop / bearing) : 1.0);
    }
}
