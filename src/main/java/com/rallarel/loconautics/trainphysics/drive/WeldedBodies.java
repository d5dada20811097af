package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.util.SimMathUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Holds bodies welded or docked to a train car rigidly in the car's frame:
 *  each carry the partner is teleported to its latched pose and given the
 *  car's motion. */
public final class WeldedBodies {
    /** Partners further than this many blocks from the car are not carried. */
    private static final double MAX_CARRY_JUMP = 64.0;

    /** Carry jumps of train bodies larger than this many blocks are logged. */
    private static final double CARRY_LOG_JUMP = 0.25;

    /** Duration of the eased straightening of a new latch. */
    private static final double STRAIGHTEN_SECONDS = 0.4;

    /** Share of the axis misalignment between two train cars a new latch straightens out. */
    private static final double STRAIGHTEN_SHARE = 0.5;

    /** One partner of a carrying car: its pose in the carrier's logical frame,
        optionally eased from the built pose toward a straightened target over
        {@link #STRAIGHTEN_SECONDS}. */
    private static final class Latch {
        /**
         * The built pose. The eased current pose is written into localPos and localOrn, which
         * carry reads.
         */
        private final Vector3d fromPosn;
        private final Quaterniond fromOrnt;
        /** Null when there is nothing to straighten; the latch is then settled from the start. */
        private final Vector3d toPosn;
        private final Quaterniond toOrnt;
        private final Vector3d localPos;
        private final Quaterniond localOrn;
        private double blend;
        /** The pose written on the previous carry, used to derive a carried train's velocity. */
        private Vector3d lastTarget;
        private Quaterniond lastOrn;

        Latch(Vector3d posn, Quaterniond ornt, Vector3d toPosn, Quaterniond toOrnt) {
            this.fromPosn = posn;
            this.fromOrnt = ornt;
            this.toPosn = toPosn;
            this.toOrnt = toOrnt;
            this.localPos = new Vector3d(posn);
            this.localOrn = new Quaterniond(ornt);
            // Without a target, blend starts at the full duration, so settled() is true at once
            // and advance() does nothing.
            this.blend = toPosn == null ? STRAIGHTEN_SECONDS : 0.0;
        }

        boolean settled() {
            return blend >= STRAIGHTEN_SECONDS;
        }

        void advance(double dt) {
            if (toPosn == null || settled()) {
                return;
            }
            blend = Math.min(STRAIGHTEN_SECONDS, blend + dt);
            double t = blend / STRAIGHTEN_SECONDS;
            // Smoothstep, which is flat at both ends. At t = 0.25 it gives 0.15625 and at t = 0.5
            // it gives 0.5. With dt = 0.05, eight advances reach 0.4 seconds.
            double eased = t * t * (3.0 - 2.0 * t);
            // Results go into localPos and localOrn; the from pose is left as built, so each step
            // blends from the same start.
            fromPosn.lerp(toPosn, eased, localPos);
            fromOrnt.slerp(toOrnt, eased, localOrn);
        }

        Vector3d localPosition() {
            return localPos;
        }

        Quaterniond localOrientation() {
            return localOrn;
        }
    }

    /** Carrying car id, then partner id, to the partner's latch in the car's logical frame. */
    private static final Map<UUID, Map<UUID, Latch>> LATCHES = new HashMap<>();
    /** Partner id to the car that carries it. */
    private static final Map<UUID, UUID> CLAIMS = new HashMap<>();
    /** Car/partner pairs whose latch has finished straightening. */
    private static final Set<Set<UUID>> SETTLED = new HashSet<>();

    private WeldedBodies() {
    }

    /** Updates the latches of {@code carriage} to the bodies currently welded to it. */
    public static void refresh(ServerLevel level, SableTrain.Car carriage) {
        // A null carriage or id leaves all state untouched.
        UUID carId = carriage == null ? null : carriage.subLevelId();
        if (carId == null) {
            return;
        }
        ServerSubLevel car = SubLevelData.resolve(level, carId);
        if (car == null) {
            // The car body no longer resolves, so all its partners are let go.
            release(carId);
            return;
        }
        Map<UUID, Latch> latches = LATCHES.computeIfAbsent(carId, k -> new HashMap<>());
        Set<UUID> partners = new HashSet<>();
        for (UUID partnerId : TrainConsist.weldedSubLevels(level, carId)) {
            // A partner that is itself a train is only latched when it follows this car.
            if (SableTrainRegistry.bySubLevel(partnerId) != null
                    && !DockGroups.isFollowerOf(partnerId, carId)) {
                continue;
            }
            ServerSubLevel partner = SubLevelData.resolve(level, partnerId);
            if (partner == null) {
                continue;
            }
            // A body hosting one of this car's own rails is not a partner.
            if (hostsTheRail(carriage, partnerId)) {
                continue;
            }
            // Partners too far from the car are not latched.
            if (partner.logicalPose().position().distanceSquared(car.logicalPose().position())
                    > MAX_CARRY_JUMP * MAX_CARRY_JUMP) {
                continue;
            }
            // A partner already claimed by another latching car stays with that car.
            UUID owner = CLAIMS.get(partnerId);
            // A claim whose owner holds no latches is stale, and this car may take the partner
            // over.
            if (owner != null && !owner.equals(carId) && LATCHES.containsKey(owner)) {
                continue;
            }
            CLAIMS.put(partnerId, carId);
            partners.add(partnerId);
            if (!latches.containsKey(partnerId)) {
                // Only new partners get a latch. Existing ones keep their pose and straightening
                // progress across refreshes.
                latches.put(partnerId, latch(car, partner, carriage));
                // Contacts between this car and a carried train body are disabled while it is latched.
                if (SableTrainRegistry.bySubLevel(partnerId) != null) {
                    SubLevelContacts.disableCoupled(car, partner);
                }
            }
        }
        // Partners no longer latched get their contacts with this car back, and their settled pairs
        // are forgotten.
        for (UUID gone : new HashSet<>(latches.keySet())) {
            if (!partners.contains(gone)) {
                SubLevelContacts.enableCoupled(carId, gone);
                SETTLED.remove(Set.of(carId, gone));
            }
        }
        latches.keySet().retainAll(partners);
        if (latches.isEmpty()) {
            LATCHES.remove(carId);
        }
        // Claims this car holds on partners it no longer latches are released.
        CLAIMS.entrySet().removeIf(e -> e.getValue().equals(carId) && !partners.contains(e.getKey()));
    }

    /** True when {@code partnerId} is the active sub-level under one of this car's
        bogey rails or under its carriage. */
    private static boolean hostsTheRail(SableTrain.Car car, UUID partnerId) {
        for (SableTrain.Bogey b : car.bogeys()) {
            ServerSubLevel host = b.rail().activeSub();
            if (host != null && partnerId.equals(host.getUniqueId())) {
                return true;
            }
        }
        ServerSubLevel plateHost = car.carriage() == null ? null : car.carriage().activeSub();
        return plateHost != null && partnerId.equals(plateHost.getUniqueId());
    }

    /** A latch that keeps the current relation; the pair counts as settled at once. */
    private static Latch plainLatch(ServerSubLevel car, ServerSubLevel partner, Vector3d posn, Quaterniond ornt) {
        // Pairs are unordered sets, so either id order finds them.
        SETTLED.add(Set.of(car.getUniqueId(), partner.getUniqueId()));
        return new Latch(posn, ornt, null, null);
    }

    /** Seats the partner on its docking connector against the car's connector,
        the relative turn snapped to the grid. Null when no connector of the car
        is docked to the partner. */
    private static Latch connectorLatch(ServerSubLevel car, ServerSubLevel partner) {
        for (DockingConnectorBlockEntity own : SubLevelBlocks.findAll(car, DockingConnectorBlockEntity.class)) {
            if (!partner.getUniqueId().equals(own.otherConnectorSubLevelId)) {
                continue;
            }
            DockingConnectorBlockEntity other = own.getOtherConnector();
            if (other == null) {
                continue;
            }
            Pose3d leaderPose = car.logicalPose();
            Pose3d followerPose = partner.logicalPose();
            Quaterniond ownBlock = new Quaterniond(own.getOrientation());
            Quaterniond otherBlock = new Quaterniond(other.getOrientation());
            // The other connector's block orientation, expressed in the leader's frame.
            Quaterniond otherInLeader = new Quaterniond(otherBlock).premul(followerPose.orientation())
                    .premul(new Quaterniond(leaderPose.orientation()).conjugate());
            Quaterniond gridTarget = new Quaterniond();
            // The measured turn between the two connector blocks is snapped to the grid before the
            // seat is built.
            SimMathUtils.clampQuaternionToGrid(new Quaterniond(ownBlock).div(otherInLeader),
                    SimMathUtils.GridQuats.REAL.opposite(), gridTarget);
            Quaterniond relative = new Quaterniond(gridTarget).mul(ownBlock)
                    .mul(new Quaterniond(otherBlock).conjugate()).normalize();
            Quaterniond followerWorldQ = new Quaterniond(leaderPose.orientation()).mul(relative).normalize();
            Vector3d ownTip = new Vector3d(own.getTipPosition().x, own.getTipPosition().y, own.getTipPosition().z);
            Vector3d otherTip = new Vector3d(other.getTipPosition().x, other.getTipPosition().y,
                    other.getTipPosition().z);
            // Place the follower so its connector tip meets the leader's.
            Vector3d tipWorld = leaderPose.transformPosition(ownTip, new Vector3d());
            Vector3d tipOffset = followerPose.transformPosition(new Vector3d(otherTip), new Vector3d())
                    .sub(followerPose.position());
            // The other tip's offset from the follower origin in the follower's own frame. This
            // keeps it valid after the follower is turned.
            Vector3d tipLocal = new Quaterniond(followerPose.orientation()).conjugate()
                    .transform(tipOffset, new Vector3d());
            // Follower origin = leader tip minus the rotated tip offset. Note that sub also
            // changes tipWorld.
            Vector3d followerWorld = tipWorld.sub(followerWorldQ.transform(tipLocal, new Vector3d()));
            Vector3d local = leaderPose.transformPositionInverse(followerWorld, new Vector3d());
            // A non-finite seat skips this connector, and the next one may still match.
            if (local.isFinite() && relative.isFinite()) {
                Vector3d current = leaderPose.transformPositionInverse(followerPose.position(), new Vector3d());
                LoconauticsConstants.LOGGER.info("[dockseat] follower {} seated on the connector pose, {} blocks and {} deg from where it was",
                        partner.getUniqueId(),
                        String.format("%.2f", local.distance(current)),
                        String.format("%.2f",
                                Math.toDegrees(new Quaterniond(leaderPose.orientation()).conjugate()
                                        .mul(followerPose.orientation()).difference(relative, new Quaterniond())
                                        .angle())));
                // A connector seat has no straightening target; latch() marks the pair settled.
                return new Latch(local, relative, null, null);
            }
        }
        return null;
    }

    /** Builds the latch for a new partner: the connector seat when docked, else the
        current relation, eased part way toward the leader's axis when both are
        train cars with known bogey ends. */
    private static Latch latch(ServerSubLevel car, ServerSubLevel partner, SableTrain.Car carriage) {
        // The partner's current pose in the car's frame. Every fallback keeps this relation.
        Vector3d local = car.logicalPose().transformPositionInverse(partner.logicalPose().position(), new Vector3d());
        Quaterniond localQ = new Quaterniond(car.logicalPose().orientation()).conjugate()
                .mul(partner.logicalPose().orientation());
        SableTrain follower = SableTrainRegistry.bySubLevel(partner.getUniqueId());
        SableTrain.Car followerCar = follower == null ? null : follower.car();
        Latch docked = connectorLatch(car, partner);
        if (docked != null) {
            SETTLED.add(Set.of(car.getUniqueId(), partner.getUniqueId()));
            return docked;
        }
        // Straightening needs both bogey ends of both cars; otherwise the relation stays as it is.
        if (carriage == null || followerCar == null || carriage.localLead() == null || carriage.localTrail() == null
                || followerCar.localLead() == null || followerCar.localTrail() == null) {
            return plainLatch(car, partner, local, localQ);
        }
        Pose3d leaderPose = car.logicalPose();
        Pose3d followerPose = partner.logicalPose();
        Vector3d followerMid = new Vector3d(followerCar.localLead()).add(followerCar.localTrail()).mul(0.5);
        Vector3d axisLeader = leaderPose.orientation()
                .transform(new Vector3d(carriage.localLead()).sub(carriage.localTrail()).normalize(),
                        new Vector3d());
        Vector3d axisFollower = followerPose.orientation()
                .transform(new Vector3d(followerCar.localLead()).sub(followerCar.localTrail()).normalize(),
                        new Vector3d());
        // Lead and trail at the same spot give a zero axis, and normalizing it yields NaN.
        if (!axisLeader.isFinite() || !axisFollower.isFinite()) {
            return plainLatch(car, partner, local, localQ);
        }
        // Lead and trail may point opposite ways on the two cars. Flipping keeps the turn under 90
        // degrees.
        if (axisFollower.dot(axisLeader) < 0.0) {
            axisLeader.negate();
        }
        // Turn the follower about its own bogey midpoint, so the midpoint stays put.
        Vector3d followerMidWorld = followerPose.transformPosition(followerMid, new Vector3d());
        Vector3d midOffset = new Vector3d(followerMidWorld).sub(followerPose.position());
        Vector3d midLocal = new Quaterniond(followerPose.orientation()).conjugate()
                .transform(midOffset, new Vector3d());
        Quaterniond turn = new Quaterniond().rotationTo(axisFollower, axisLeader);
        // A slerp from identity takes STRAIGHTEN_SHARE of the angle. For example, a 10 degree
        // misalignment becomes a 5 degree turn.
        turn = new Quaterniond().slerp(turn, STRAIGHTEN_SHARE);
        Quaterniond targetWorldQ = new Quaterniond(turn).mul(followerPose.orientation()).normalize();
        Vector3d targetWorld = new Vector3d(followerMidWorld)
                .sub(targetWorldQ.transform(midLocal, new Vector3d()));
        Vector3d targetLocal = leaderPose.transformPositionInverse(targetWorld, new Vector3d());
        Quaterniond targetLocalQ = new Quaterniond(leaderPose.orientation()).conjugate().mul(targetWorldQ)
                .normalize();
        if (targetLocal.isFinite() && targetLocalQ.isFinite()) {
            // Eases from the current relation to the straightened one over STRAIGHTEN_SECONDS.
            return new Latch(local, localQ, targetLocal, targetLocalQ);
        }
        return plainLatch(car, partner, local, localQ);
    }

    /** True when both ids are the same body or their latch has finished straightening. */
    public static boolean pairSettled(UUID a, UUID b) {
        // Set.of rejects duplicate elements, so equal ids are answered before building the pair.
        return a.equals(b) || SETTLED.contains(Set.of(a, b));
    }

    /** Moves every partner latched to {@code car} to its latched pose and gives it the car's motion. */
    public static void carry(PhysicsPipeline pipeline, ServerLevel level, ServerSubLevel car, double dt) {
        Map<UUID, Latch> latches = LATCHES.get(car.getUniqueId());
        if (latches == null || latches.isEmpty()) {
            return;
        }
        Vector3d carVelocity = new Vector3d();
        Vector3d carSpin = new Vector3d();
        // Without a rigid body the car's motion is taken as zero.
        RigidBodyHandle carBody = RigidBodyHandle.of(car);
        if (carBody != null) {
            carBody.getLinearVelocity(carVelocity);
            carBody.getAngularVelocity(carSpin);
        }
        // Iterates a copy, because drop() removes from this map inside the loop.
        for (Map.Entry<UUID, Latch> entry : Map.copyOf(latches).entrySet()) {
            ServerSubLevel partner = SubLevelData.resolve(level, entry.getKey());
            if (partner == null) {
                drop(car.getUniqueId(), entry.getKey());
                continue;
            }
            Latch latch = entry.getValue();
            latch.advance(dt);
            if (latch.settled()) {
                // SETTLED is a set, so re-adding the pair every tick after settling is harmless.
                SETTLED.add(Set.of(car.getUniqueId(), entry.getKey()));
            }
            Vector3d target = car.logicalPose()
                    .transformPosition(new Vector3d(latch.localPosition()), new Vector3d());
            // A partner more than MAX_CARRY_JUMP from its target is dropped rather than
            // teleported.
            if (target.distanceSquared(partner.logicalPose().position()) > MAX_CARRY_JUMP * MAX_CARRY_JUMP) {
                drop(car.getUniqueId(), entry.getKey());
                continue;
            }
            Quaterniond orientation = new Quaterniond(car.logicalPose().orientation()).mul(latch.localOrientation());
            // A non-finite pose skips this tick only; the latch is kept.
            if (!target.isFinite() || !orientation.isFinite()) {
                LoconauticsConstants.LOGGER.warn("[dock] carry of {} by {} skipped, target {} orientation {}",
                        entry.getKey(), car.getUniqueId(), target, orientation);
                continue;
            }
            double jump = target.distance(partner.logicalPose().position());
            if (jump > CARRY_LOG_JUMP && SableTrainRegistry.bySubLevel(entry.getKey()) != null) {
                Vector3d jumpLocal = car.logicalPose()
                        .transformPositionInverse(new Vector3d(target).sub(partner.logicalPose().position())
                                .add(car.logicalPose().position()), new Vector3d());
                Quaterniond yawGap = new Quaterniond(partner.logicalPose().orientation()).conjugate()
                        .mul(orientation);
                LoconauticsConstants.LOGGER.info("[dock] carry of train body {} by {} jumped {} blocks, car speed {}, jump in car frame ({}, {}, {}), orientation error {} deg, latch yaw {} deg, partner own speed {}",
                        entry.getKey(), car.getUniqueId(), jump,
                        carVelocity.length(),
                        String.format("%.2f", jumpLocal.x),
                        String.format("%.2f", jumpLocal.y),
                        String.format("%.2f", jumpLocal.z),
                        String.format("%.2f", Math.toDegrees(yawGap.angle())),
                        String.format("%.2f", Math.toDegrees(latch.localOrientation().angle())),
                        String.format("%.2f", linearSpeed(pipeline, partner)));
            }
            Pose3d pose = partner.logicalPose();
            pose.position().set(target);
            pose.orientation().set(orientation);
            pipeline.teleport(partner, target, orientation);
            // Velocity is reset before the car's motion is added, so it does not accumulate from
            // tick to tick.
            pipeline.resetVelocity(partner);
            Vector3d lever = new Vector3d(target).sub(car.logicalPose().position());
            SableTrain partnerTrain = SableTrainRegistry.bySubLevel(entry.getKey());
            // Velocity of a rigid point: v + ω × r. With ω = (0, 1, 0) and r = (2, 0, 0), this
            // adds (0, 0, -2) to the car's velocity.
            Vector3d linear = new Vector3d(carSpin).cross(lever).add(carVelocity);
            Vector3d spin = carSpin;
            // A carried train takes the velocity of its own written poses instead of the car's.
            if (partnerTrain != null && latch.lastTarget != null && dt > 1e-06) {
                linear = new Vector3d(target).sub(latch.lastTarget).div(dt);
                spin = angularVelocity(latch.lastOrn, orientation, dt);
            }
            // Stored after use, so the next carry differences against this tick's pose.
            latch.lastTarget = new Vector3d(target);
            latch.lastOrn = new Quaterniond(orientation);
            pipeline.addLinearAndAngularVelocity(partner, linear, spin);
            if (partnerTrain != null) {
                GhostWheelBodies.holdPivots(partner, partnerTrain);
            }
        }
    }

    private static double linearSpeed(PhysicsPipeline pipeline, ServerSubLevel body) {
        return pipeline.getLinearVelocity(body, new Vector3d()).length();
    }

    /** Angular velocity that turns {@code from} into {@code to} over {@code dt}, the short way round. */
    public static Vector3d angularVelocity(Quaterniond from, Quaterniond to, double dt) {
        // The world-frame turn from one orientation to the other.
        Quaterniond delta = new Quaterniond(to).mul(new Quaterniond(from).conjugate()).normalize();
        AxisAngle4d turn = new AxisAngle4d(delta);
        // The angle comes back in [0, 2π]. Wrapping past π takes the short way, so 350 degrees
        // becomes -10 degrees. For example, 0.1 rad over dt 0.05 gives 2 rad/s.
        double angle = turn.angle > Math.PI ? turn.angle - 2.0 * Math.PI : turn.angle;
        Vector3d spin = new Vector3d(turn.x, turn.y, turn.z).mul(angle / dt);
        // Non-finite results, such as from dt = 0, give no spin.
        return spin.isFinite() ? spin : new Vector3d();
    }

    /**
     * Clears latch, claim and settled pair together and restores contacts, so no half-released
     * partner remains.
     */
    private static void drop(UUID carId, UUID partnerId) {
        Map<UUID, Latch> latches = LATCHES.get(carId);
        if (latches != null) {
            latches.remove(partnerId);
            if (latches.isEmpty()) {
                LATCHES.remove(carId);
            }
        }
        CLAIMS.remove(partnerId);
        SETTLED.remove(Set.of(carId, partnerId));
        SubLevelContacts.enableCoupled(carId, partnerId);
    }

    /** Lets go of every partner of {@code carId}. */
    public static void release(UUID carId) {
        SETTLED.removeIf(pair -> pair.contains(carId));
        Map<UUID, Latch> latches = LATCHES.remove(carId);
        if (latches != null) {
            latches.keySet().forEach(partnerId -> SubLevelContacts.enableCoupled(carId, partnerId));
            // Claims are removed by partner id, covering every partner this car latched.
            CLAIMS.keySet().removeAll(latches.keySet());
        }
    }

    /** Drops latches and claims of cars that are not in {@code liveCars}. */
    public static void retain(Set<UUID> liveCars) {
        // Order matters: first cars that are gone, then claims held by those cars, then claims
        // that no latch backs any more.
        LATCHES.keySet().retainAll(liveCars);
        CLAIMS.values().retainAll(liveCars);
        CLAIMS.entrySet().removeIf(e -> !LATCHES.getOrDefault(e.getValue(), Map.of()).containsKey(e.getKey()));
    }
}
