/*
 * Builds wheel contact points for a car from each bogey's rail frame. Each physics step it
 * measures how far every wheel has lifted off its seat and records roll-hinge data into the car's
 * CarriageRoll state. It then applies torsion and curve-relief forces and keeps one generic
 * constraint per wheel linking the car to its rail host body. prepare must supply the Prepared
 * that drive consumes. The constraint handles live in a static concurrent map keyed by sub-level
 * id, which release, retain and the STORE callbacks empty again.
 */
package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.common.sable.BodyRef;
import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartStateStore;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class WheelSupports {

    private WheelSupports() {}

    // one wheel contact point on the rail, in world and carriage-local space
    public record Wheel(Vector3d rail, Vector3d seatPoint, Vector3d local,
                        Vector3d normal, Vector3d tangent, int side, ServerSubLevel host) {}

    // the per-car wheel geometry + rail frames of the first and last bogey
    public record Prepared(Wheel[] wheels, RailCarriage.PointFrame first, RailCarriage.PointFrame last) {}

    /**
     * Returns null as soon as any bogey has no rail frame, so callers must handle that. Wheels are
     * stored in pairs per bogey: index bi*2 is the side -1 wheel and bi*2+1 the side +1 wheel, so
     * three bogeys give six wheels.
     */
    public static Prepared prepare(ServerSubLevel sub, List<SableTrain.Bogey> bogeys,
            RollFrame f, PoseTweak.Applied app) {
        Wheel[] wheels = new Wheel[bogeys.size() * 2];
        Quaterniond seatInv = new Quaterniond(f.seat).conjugate();
        RailCarriage.PointFrame first = null;
        RailCarriage.PointFrame last = null;
        for (int bi = 0; bi < bogeys.size(); bi++) {
            RailCarriage rc = bogeys.get(bi).rail();
            RailCarriage.PointFrame pf = rc.railFrame(f.tangent);
            if (pf == null) return null;
            if (bi == 0) first = pf;
            last = pf;
            // right is tangent crossed with normal, normalized, so the wheel offsets run across
            // the track, perpendicular to both.
            Vector3d right = new Vector3d(pf.t()).cross(pf.n()).normalize();
            double halfGauge = RailGauge.halfGauge(rc.trackMaterial());
            ServerSubLevel host = rc.activeSub();
            for (int k = 0; k < 2; k++) {
                int side = (k == 0 ? -1 : 1);
                // The rail centre is raised a fixed 0.2836 along the rail normal, then shifted
                // halfGauge to the chosen side.
                Vector3d wheel = new Vector3d(pf.c()).fma(0.2836, pf.n())
                        .fma(side * halfGauge, right);
                // Undoes the seat rotation about f.reference and shifts onto f.anchorLocal to
                // express the world wheel point in carriage-local space.
                Vector3d local = seatInv.transform(new Vector3d(wheel).sub(f.reference)).add(f.anchorLocal);
                wheels[bi * 2 + k] = new Wheel(wheel, RollFrame.seatedPoint(sub, app, local), local,
                        new Vector3d(pf.n()), new Vector3d(pf.t()), side, host);
            }
        }
        return new Prepared(wheels, first, last);
    }

    /**
     * Holds one Support slot per wheel for each sub-level; the array length matches the wheel
     * count of the last updateJoints call.
     */
    private static final ConcurrentHashMap<UUID, Support[]> SUPPORTS = new ConcurrentHashMap<>();

    private record Support(GenericConstraintHandle handle, UUID hostId) {}

    public static void drive(PhysicsPipeline pipeline, ServerSubLevel sub,
                             SableTrain.Car car, SableTrain train,
                             RollFrame f, Prepared p, PoseTweak.Applied app, double dt) {
        UUID id = sub.getUniqueId();
        MassData md = sub.getMassTracker();
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        Wheel[] wheels = p.wheels();
        Pose3d pose = sub.logicalPose();

        CarriageRoll.Roll st = CarriageRoll.of(id);
        long now = sub.getLevel().getGameTime();
        CarriageRoll.beginStep(st, now);
        // phi is the roll twist between the seated orientation and the current pose about
        // forward0; updateSide picks the roll side from it.
        double phi = CarriageRoll.twist(app.orientation(), pose.orientation(), f.forward0);
        int side = CarriageRoll.updateSide(st, phi);

        double[] y = new double[wheels.length];
        int lifted = 0;
        for (int i = 0; i < wheels.length; i++) {
            Wheel wh = wheels[i];
            Vector3d current = pose.transformPosition(new Vector3d(wh.local()), new Vector3d());
            // Signed lift of the wheel above its seat along the rail normal; above 0.02 counts as
            // lifted, so 0.05 counts and 0.01 does not.
            y[i] = new Vector3d(current).sub(wh.seatPoint()).dot(wh.normal());
            if (y[i] > 0.02) lifted++;
        }
        st.y = y;
        st.lifted = lifted;

        Vector3d comW = pose.transformPosition(new Vector3d(md.getCenterOfMass()), new Vector3d());
        noteHinge(sub, st, md, pose, f, app, side, comW);

        // Vertical velocity is captured before this step's forces are applied, and preValid marks
        // it as filled in.
        double preUp = handle.getLinearVelocity(new Vector3d()).dot(f.up);
        st.preUp = preUp;
        st.preValid = true;

        ForceTotal acc = new ForceTotal();
        RollDynamics.Step step = new RollDynamics.Step(sub, car, md, handle,
                pose, f, p, comW, dt, acc);
        // Using |= makes curveRelief run even when torsion already reported work; the body is
        // woken and the accumulated forces applied only if either did.
        boolean any = RollDynamics.torsion(step, phi, side);
        any |= RollDynamics.curveRelief(step, phi, side);
        if (any) {
            pipeline.wakeUp(sub);
            handle.applyForcesAndReset(acc);
        }
        // Joints are refreshed on every call, whether or not any forces were applied.
        updateJoints(pipeline, sub, wheels);
    }

    // records the roll hinge data (axis, gravity load, stiffness, inertia) for this step
    private static void noteHinge(ServerSubLevel sub, CarriageRoll.Roll st, MassData md,
                                  Pose3d pose, RollFrame f, PoseTweak.Applied app,
                                  int side, Vector3d comW) {
        // Gravity's component against up, clamped at zero: gravity (0,-9.8,0) with up (0,1,0)
        // gives 9.8, while gravity pointing along up gives 0.
        double gN = Math.max(0, -DimensionPhysicsData.getGravity(sub.getLevel()).dot(f.up));
        st.gN = gN;
        st.axis = new Vector3d(f.tangent);
        st.up = new Vector3d(f.up);
        st.seat = new Quaterniond(app.orientation());
        st.half = f.half;
        st.mass = md.getMass();
        st.hingeK = RollDynamics.hingeStiffness(md.getMass(), gN, f.half);
        st.hingeI = RollDynamics.hingeInertia(md, pose, f, side, comW);
        // Coupler torque and twist start each step at zero.
        st.couplerTorque = 0;
        st.couplerTwist = 0;
    }

    private static void updateJoints(PhysicsPipeline pipeline, ServerSubLevel sub, Wheel[] wheels) {
        UUID id = sub.getUniqueId();
        Support[] arr = SUPPORTS.get(id);
        // A changed wheel count removes every old constraint for this car and starts a fresh,
        // empty array.
        if (arr == null || arr.length != wheels.length) {
            release(id);
            arr = new Support[wheels.length];
            SUPPORTS.put(id, arr);
        }
        for (int i = 0; i < wheels.length; i++) {
            Wheel w = wheels[i];
            Support s = arr[i];
            ServerSubLevel host = w.host();
            // When the host body is absent the wheel's constraint is dropped and the wheel has no
            // support this step.
            if (BodyRef.ofBody(host).absent()) {
                dropSupport(arr, i);
                continue;
            }
            UUID hostId = (host == null ? null : host.getUniqueId());
            // Without a host the seat point stays in world space; otherwise it is expressed in the
            // host body's local frame.
            Vector3d pos1 = (host == null) ? new Vector3d(w.seatPoint())
                    : host.logicalPose().transformPositionInverse(new Vector3d(w.seatPoint()), new Vector3d());
            Quaterniond frame1 = hostFrame(w);
            // A joint is rebuilt only when missing, no longer valid, or attached to a different
            // host; otherwise the existing joint just has its two frames moved.
            if (s == null || !s.handle().isValid() || !Objects.equals(s.hostId(), hostId)) {
                dropSupport(arr, i);
                GenericConstraintConfiguration cfg = new GenericConstraintConfiguration(
                        pos1, new Vector3d(w.local()), frame1, new Quaterniond(),
                        EnumSet.noneOf(ConstraintJointAxis.class));
                GenericConstraintHandle h = (GenericConstraintHandle) pipeline.addConstraint(host, sub, cfg);
                // If addConstraint returns null the slot stays empty and creation is retried on
                // the next step.
                if (h != null) {
                    // Limits LINEAR_Y translation to the range 0 to 4.
                    h.setLimit(ConstraintJointAxis.LINEAR_Y, 0.0, 4.0);
                    arr[i] = new Support(h, hostId);
                }
            } else {
                s.handle().setFrame1(pos1, frame1);
                s.handle().setFrame2(new Vector3d(w.local()), new Quaterniond());
            }
        }
    }

    /**
     * Builds a rotation from the rail tangent, normal and right vectors, then premultiplies by the
     * host's inverse orientation so the frame is relative to the host body.
     */
    private static Quaterniond hostFrame(Wheel w) {
        Vector3d t = w.tangent();
        Vector3d n = w.normal();
        Vector3d r = new Vector3d(t).cross(n).normalize();
        Quaterniond world = RailGlue.basisQuaternion(t, n, r);
        if (w.host() == null) return world;
        Quaterniond hinv = new Quaterniond(w.host().logicalPose().orientation()).conjugate();
        return hinv.mul(world);
    }

    private static void dropSupport(Support[] arr, int i) {
        Support s = arr[i];
        // The slot is nulled even when the handle was already invalid, so the next updateJoints
        // rebuilds it.
        if (s != null && s.handle().isValid()) s.handle().remove();
        arr[i] = null;
    }

    public static void release(UUID id) {
        // Unknown ids return early, so calling this more than once is harmless.
        Support[] arr = SUPPORTS.remove(id);
        if (arr == null) return;
        for (Support s : arr) {
            if (s != null && s.handle().isValid()) s.handle().remove();
        }
    }

    // releases the supports of every sub-level that is no longer live
    public static void retain(Set<UUID> live) {
        // Iterates over a copy of the keys because release removes entries during the loop.
        for (UUID id : List.copyOf(SUPPORTS.keySet())) {
            if (!live.contains(id)) release(id);
        }
    }
    /**
     * Only empties the map; held constraint handles are not removed.
     */
    public static void clearAll() { SUPPORTS.clear(); }

    public static final CartStateStore STORE = new CartStateStore() {
        @Override public void forget(SableTrain t, UUID subId, CartEvent event) {
            if (clears(event)) WheelSupports.release(subId);
        }
        @Override public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {
            WheelSupports.retain(liveSubs);
        }
        @Override public String describe(UUID trainId, UUID subId) {
            // Reports "supports held" only while the sub-level still has an entry in the map.
            return SUPPORTS.containsKey(subId) ? "supports held" : "";
        }
        @Override public boolean clears(CartEvent event) {
            // A moved event, re-railing, ghosting or removal all discard the car's supports.
            return event.moved()
                    || event == CartEvent.REERAILED
                    || event == CartEvent.GHOSTED
                    || event == CartEvent.REMOVED;
        }
    };
}
