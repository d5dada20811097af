package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.glue.RailGauge;
import com.rallarel.loconautics.trainphysics.glue.RailSnap;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Per-train memory for the rerail refusal.
 *
 * <p>{@link #TOLD} remembers the mass and center of mass the refusal was
 * announced at, so a changed body is told again. {@link #LOOPING} is the
 * hysteresis, seeded by the loop guard once a car keeps rolling off after
 * its auto rerail. {@link #AUTO_RERAILED} records when a car was rerailed
 * automatically, so {@link #noteRolledOff} can tell a roll off that
 * followed it. {@link #LOOPS} counts those roll offs in a row.
 */
public final class RerailBalance {

    private RerailBalance() {
    }

    /**
     * Forgets a train's entries when its cart event clears it, and charges
     * a lift derail to a recent auto rerail. {@link #retain} is the sweep
     * that backs this up.
     */
    public static final CartStateStore STORE = new CartStateStore() {
        @Override
        public void forget(SableTrain train, UUID subId, CartEvent event) {
            // A clearing event wipes every entry before any derail is charged.
            if (clears(event)) {
                RerailBalance.forget(train.id());
                return;
            }
            if (event == CartEvent.DERAILED && train.derailedByLift()) {
                ServerSubLevel sub = SubLevelData.resolve(train.level(), subId);
                if (sub != null) {
                    noteRolledOff(sub, train);
                }
            }
        }

        @Override
        public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            // Sub level ids are ignored because every entry is keyed by train.
            RerailBalance.retain(liveTrains);
        }

        @Override
        public String describe(UUID trainId, UUID subId) {
            boolean told = TOLD.containsKey(trainId);
            boolean looping = LOOPING.containsKey(trainId);
            boolean auto = AUTO_RERAILED.containsKey(trainId);
            boolean loops = LOOPS.containsKey(trainId);
            // No entries gives an empty description; otherwise loops reads null when no streak is
            // held.
            if (!told && !looping && !auto && !loops) {
                return "";
            }
            return "told=" + told + " looping=" + looping
                    + " autoRerailed=" + auto + " loops=" + LOOPS.get(trainId);
        }

        @Override
        public boolean clears(CartEvent event) {
            return event.moved() || event == CartEvent.REMOVED;
        }
    };

    /**
     * A roll off this soon after an auto rerail, five seconds, counts as
     * caused by that rerail.
     */
    private static final long LOOP_WINDOW_TICKS = 100L;

    /** How many such roll offs in a row trip the loop guard. */
    private static final int LOOP_LIMIT = 2;

    /** Relative mass change that counts as a changed body. */
    private static final double MASS_CHANGE = 0.05;

    /** Center of mass movement that counts as a changed body. */
    private static final double CENTER_CHANGE = 0.1;

    /** The body the refusal was issued about, cloned so it cannot move under us. */
    private record Snapshot(double mass, Vector3d center) {
        boolean differsFrom(double otherMass, Vector3d otherCenter) {
            // The mass test is relative and the center test absolute: at mass 2000 a change beyond
            // 100 counts, and any center move beyond 0.1 counts. A snapshot mass of zero makes any
            // positive mass count as changed.
            return Math.abs(otherMass - mass) > MASS_CHANGE * mass
                    || otherCenter.distance(center) > CENTER_CHANGE;
        }
    }

    /**
     * Sideways offset and height of the center of mass in the carriage's
     * reference frame, and the wheel lift {@link CarriageRoll#predictedLift}
     * predicts from them.
     */
    private record Balance(double offset, double height, double lift) {
    }

    /**
     * All four maps are keyed by train id, never by sub level id.
     */
    private static final Map<UUID, Snapshot> TOLD = new ConcurrentHashMap<>();
    private static final Map<UUID, Snapshot> LOOPING = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> AUTO_RERAILED = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> LOOPS = new ConcurrentHashMap<>();

    /**
     * Whether the rerail must be refused for this car: either the loop guard
     * holds it and the body has not changed, or the predicted lift reaches
     * the hold angle. The cause is told once per body.
     */
    static boolean refuses(ServerLevel level, ServerSubLevel sub, SableTrain train) {
        // Without valid mass data the rerail goes ahead and no memory is touched.
        MassData md = sub.getMassTracker();
        if (md == null || md.isInvalid()) {
            return false;
        }
        UUID id = train.id();
        double mass = md.getMass();
        // Copied so the snapshots keep their own value of the center.
        Vector3d center = new Vector3d(md.getCenterOfMass());
        Snapshot looping = LOOPING.get(id);
        if (looping != null) {
            if (!looping.differsFrom(mass, center)) {
                BogeyEditTrace.refuse(train, "rerail loop");
                return true;
            }
            // The body changed, so the loop mark no longer applies.
            forget(id);
        }
        Balance balance = balanceAt(level, sub, train, md);
        if (balance == null || balance.lift() < CarriageRoll.holdAngle()) {
            // Dropping the told mark means the next refusal is announced again even for the same
            // body.
            TOLD.remove(id);
            return false;
        }
        BogeyEditTrace.refuse(train, "too_lopsided");
        Snapshot told = TOLD.get(id);
        // Only the announcement is limited to once per body; the refusal is traced on every call.
        if (told == null || told.differsFrom(mass, center)) {
            TOLD.put(id, new Snapshot(mass, center));
            TrainStatusChat.tooLopsided(train);
        }
        return true;
    }

    /**
     * Where the car's own weight sits relative to the rail it stands on,
     * built from the carriage's reference basis. Null on a monorail, without
     * a track material, without a usable frame, or without gravity along the
     * rail's up.
     */
    private static Balance balanceAt(ServerLevel level, ServerSubLevel sub,
                                     SableTrain train, MassData md) {
        SableTrain.Car car = train.car();
        RailCarriage carriage = car == null ? null : car.carriage();
        if (carriage == null || carriage.isOnMonorail() || carriage.trackMaterial() == null) {
            return null;
        }
        Vector3d anchor = RailSnap.glueAnchorLocal(sub, car);
        Vector3d forward0 = carriage.referenceForward();
        Vector3d up0 = carriage.referenceUp();
        Vec3 normal = carriage.upNormal();
        Vec3 along = carriage.forward();
        if (anchor == null || forward0 == null || up0 == null
                || normal == null || along == null || along.lengthSqr() < 1.0e-9) {
            return null;
        }
        Vector3d tangent = new Vector3d(along.x, along.y, along.z).normalize();
        // The rail tangent has no fixed sense, so it is turned to agree with the reference
        // forward. This keeps lateral on the same side as lateral0.
        if (tangent.dot(SubLevelData.directionOf(sub, forward0)) < 0.0) {
            tangent.negate();
        }
        Vector3d up = new Vector3d(normal.x, normal.y, normal.z);
        // Removes the tangent part of the normal so up is perpendicular to the rail; a normal
        // along the rail leaves nothing and is rejected below.
        up.sub(new Vector3d(tangent).mul(up.dot(tangent)));
        if (up.lengthSquared() < 1.0e-9) {
            return null;
        }
        up.normalize();
        // Built as tangent cross up, the same order as forward0 cross up0, so the offset sign
        // matches the side lateral points to.
        Vector3d lateral = new Vector3d(tangent).cross(up).normalize();
        Vector3d gravity = new Vector3d(DimensionPhysicsData.getGravity(level));
        // Positive when gravity pulls against up, that is, down onto the rail.
        if (!CarriageRoll.hasGravity(-gravity.dot(up))) {
            return null;
        }
        // Center of mass relative to the glue anchor, shifted along the
        // reference up, measured in the carriage's reference frame.
        Vector3d lateral0 = new Vector3d(forward0).cross(up0).normalize();
        Vector3d relative = new Vector3d(md.getCenterOfMass()).sub(anchor)
                .fma(0.7163999999999999, up0);
        double offset = relative.dot(lateral0);
        double height = relative.dot(up0);
        double half = RailGauge.halfGauge(carriage.trackMaterial());
        return new Balance(offset, height,
                CarriageRoll.predictedLift(gravity, up, lateral, half, offset, height));
    }

    /**
     * Records that a car was just rerailed automatically. Only the latest
     * stamp per car is kept.
     */
    static void noteAutoRerail(SableTrain train, long gameTime) {
        AUTO_RERAILED.put(train.id(), gameTime);
    }

    /**
     * Charges a roll off to a recent auto rerail of the same car. A roll off
     * outside the window ends the streak; one while the physics staff held
     * the car recently is not counted. Once the streak reaches the limit the
     * body is marked as looping and the rerail approach gives up.
     */
    private static void noteRolledOff(ServerSubLevel sub, SableTrain train) {
        UUID id = train.id();
        long now = sub.getLevel().getGameTime();
        // Removing the stamp means each auto rerail is charged at most once, even when the staff
        // check below skips the count.
        Long rerailedAt = AUTO_RERAILED.remove(id);
        // The window is inclusive: a rerail at tick 1000 still owns a roll off at tick 1100, but
        // not one at 1101.
        if (rerailedAt == null || now - rerailedAt > LOOP_WINDOW_TICKS) {
            // Not a self-inflicted roll off, the streak ends with it.
            LOOPS.remove(id);
            return;
        }
        long staff = ExternalForceDerail.staffAge(sub, train);
        // Returns without touching LOOPS, so the streak neither grows nor ends here.
        if (staff <= 20L) {
            // The physics staff held the car only moments ago, so the roll
            // off is not counted against the rerail.
            LoconauticsConstants.TRACE.warn(
                    "[rerailwire] roll off not counted car {}, physics staff held it {} ticks ago",
                    id, staff);
            return;
        }
        // With LOOP_LIMIT at 2, the second counted roll off in a row trips the guard.
        int loops = LOOPS.merge(id, 1, Integer::sum);
        if (loops < LOOP_LIMIT) {
            return;
        }
        MassData md = sub.getMassTracker();
        // With no usable mass data no loop mark is stored, so later calls to refuses fall back to
        // the lift test while the approach still gives up.
        if (md != null && !md.isInvalid()) {
            LOOPING.put(id, new Snapshot(md.getMass(),
                    new Vector3d(md.getCenterOfMass())));
        }
        LoconauticsConstants.TRACE.warn(
                "[rerailwire] loop guard tripped car {} after {} roll offs, {} ticks after the rerail, staff age {}",
                id, loops, now - rerailedAt, staff);
        TrainStatusChat.tooLopsided(train);
        RerailApproach.giveUp(train, now);
    }

    /** Forgets a retired train. */
    public static void forget(UUID id) {
        TOLD.remove(id);
        LOOPING.remove(id);
        AUTO_RERAILED.remove(id);
        LOOPS.remove(id);
    }

    /** Drops everything for trains not in the live set. */
    public static void retain(Set<UUID> live) {
        TOLD.keySet().retainAll(live);
        LOOPING.keySet().retainAll(live);
        AUTO_RERAILED.keySet().retainAll(live);
        LOOPS.keySet().retainAll(live);
    }

    /** Forgets every train. */
    public static void clearAll() {
        TOLD.clear();
        LOOPING.clear();
        AUTO_RERAILED.clear();
        LOOPS.clear();
    }
}
