/*
 * Reacts when the physics engine merges one sub level into another, deciding which train survives
 * and rebuilding its car from the merged body's bogey blocks. onMerged clears any pull for both
 * ids, then takes one of three paths: it adopts a vanished train into a plain host body, leaves a
 * railed host as it is when no bogey was added, or rebuilds the host car (trackless or railed) and
 * drops the vanished train. A shared concurrent map of timed pulls, filled by beginPull, lets
 * callers ask through pulling, merging and mergingPair whether a merge is under way. Expired pulls
 * are removed lazily when they are checked.
 */
package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SubLevelMergeWatcher {

    // How long a pending pull of one sub level into another stays active, in game ticks.
    private static final long PULL_TICKS = 16;

    // Sub levels currently being pulled, keyed by the sub level that will disappear.
    private static final Map<UUID, Pull> PULLING = new ConcurrentHashMap<>();

    private SubLevelMergeWatcher() {}

    public static void onMerged(ServerLevel level, UUID goneSubId, UUID hostSubId) {
        if (level == null || goneSubId == null || hostSubId == null || goneSubId.equals(hostSubId)) {
            return;
        }
        // Both pull entries are cleared first, so merging() stops reporting either sub level once
        // the merge has happened, even when the rest of this method returns early.
        PULLING.remove(goneSubId);
        PULLING.remove(hostSubId);
        // This only logs the sizes of the host's linear and angular velocity and changes nothing.
        // A host that does not resolve to a server sub level skips the log.
        if (SubLevelData.resolve(level, hostSubId) instanceof ServerSubLevel traced) {
            PhysicsPipeline pipe = SubLevelContainer.getContainer(level).physicsSystem().getPipeline();
            LoconauticsConstants.LOGGER.info("[slimemerge] merged {} into {}, host lin={} ang={}", goneSubId,
                    hostSubId,
                    pipe.getLinearVelocity(traced, new Vector3d()).length(),
                    pipe.getAngularVelocity(traced, new Vector3d()).length());
        }
        SableTrain gone = SableTrainRegistry.bySubLevel(goneSubId);
        SableTrain host = SableTrainRegistry.bySubLevel(hostSubId);
        // Neither sub level carried a train, so the merge concerns plain bodies only.
        if (gone == null && host == null) {
            return;
        }
        // Only the vanished sub level was a train, so a new train is built on the host body
        // instead of keeping the old one.
        if (host == null) {
            adoptIntoPlainBody(level, gone, hostSubId);
            return;
        }
        ServerSubLevel sub = SubLevelData.resolve(level, hostSubId);
        if (sub == null) {
            return;
        }
        // A plain body glued onto a railed train without adding bogeys leaves the train as it is.
        if (gone == null && !host.isTrackless()
                && SubLevelSplitWatcher.scanBogeyPlotPositions(sub.getPlot()).size() <= host.car().bogeys().size()) {
            releaseStaffLock(level, sub);
            LoconauticsConstants.LOGGER.info("[gluemerge] train {} took plain sub level {}, no new bogey, kept on the rail",
                    host.id(), goneSubId);
            return;
        }
        // The host's bogeys come first, followed by the vanished train's, as the candidates
        // buildMergedCar may rebuild from. The copy leaves the host car's own list untouched.
        List<SableTrain.Bogey> donors = new ArrayList<>(host.car().bogeys());
        if (gone != null) {
            donors.addAll(gone.car().bogeys());
        }
        SubLevelSplitWatcher.clearOrphanPads(sub);
        releaseStaffLock(level, sub);
        if (gone != null) {
            // Flags, and any empty name, icon or owner on the host, are filled from the vanished
            // train before that train is dropped.
            carryIdentity(gone, host);
        }
        // Trackless hosts are rebuilt from bogey block positions alone. If none are found, the
        // host keeps its old car, but the vanished train is dropped either way.
        if (host.isTrackless()) {
            SableTrain.Car rebuilt = TracklessCars.build(sub);
            if (rebuilt != null) {
                host.replaceCar(rebuilt);
                CartLifecycle.fire(host, CartEvent.MERGED);
                SableTrainPersistence.persist(host);
                SableTrainSyncPacket.broadcast(host);
            }
            dropTrain(level, gone);
            return;
        }
        // The railed rebuild uses the host carriage's current forward direction as the rail
        // direction.
        Vec3 railDir = host.car().carriage().forward();
        SableTrain.Car rebuilt = SubLevelSplitWatcher.buildMergedCar(level, sub, railDir, donors,
                host.car().carriage());
        if (rebuilt != null && !rebuilt.bogeys().isEmpty()) {
            // Speed and target speed are read before relocate and written back after it, so the
            // train keeps its motion across the rebuild.
            double speed = host.speed();
            double target = host.targetSpeed();
            host.relocate(rebuilt);
            host.setSpeed(speed);
            host.setTargetSpeed(target);
            CartLifecycle.fire(host, CartEvent.MERGED);
            SableTrainPersistence.persist(host);
            SableTrainSyncPacket.broadcast(host);
            LoconauticsConstants.LOGGER.info("[sabletrain] train {} absorbed sub level {}, now {} bogey(s)",
                    host.id(), goneSubId, rebuilt.bogeys().size());
        } else {
            // The host keeps its old car and is neither persisted nor broadcast, but the vanished
            // train is still dropped below.
            LoconauticsConstants.LOGGER.info(
                    "[sabletrain] train {} absorbed sub level {} but found no railed bogey to rebuild from",
                    host.id(), goneSubId);
        }
        dropTrain(level, gone);
    }

    /**
     * Turns the plain host body into a new train using the vanished train's bogeys and forward
     * direction. If the host cannot be resolved, the old train is simply dropped.
     */
    private static void adoptIntoPlainBody(ServerLevel level, SableTrain gone, UUID hostSubId) {
        ServerSubLevel sub = SubLevelData.resolve(level, hostSubId);
        if (sub == null) {
            dropTrain(level, gone);
            return;
        }
        SubLevelSplitWatcher.clearOrphanPads(sub);
        releaseStaffLock(level, sub);
        boolean trackless = gone.isTrackless();
        SableTrain.Car rebuilt = trackless ? TracklessCars.build(sub)
                : SubLevelSplitWatcher.buildMergedCar(level, sub, gone.car().carriage().forward(),
                        new ArrayList<>(gone.car().bogeys()), gone.car().carriage());
        // The old train is dropped before the check, so when no bogey is found the merged body is
        // left with no train at all.
        dropTrain(level, gone);
        if (rebuilt == null || rebuilt.bogeys().isEmpty()) {
            LoconauticsConstants.LOGGER.info(
                    "[sabletrain] sub level {} took train {} but found no railed bogey, left as a plain body",
                    hostSubId, gone.id());
            return;
        }
        // The new train gets a fresh random id and takes the physics flag and owner from the old
        // train. Its target speed starts at zero.
        SableTrain adopted = new SableTrain(UUID.randomUUID(), level, rebuilt, gone.isPhysics());
        adopted.setOwner(gone.owner());
        adopted.setTargetSpeed(0.0);
        carryIdentity(gone, adopted);
        // A trackless adopted car starts derailed, and the flag is set through the quiet setter.
        if (trackless) {
            adopted.setDerailedQuiet(true);
        }
        SableTrainRegistry.register(adopted);
        CartLifecycle.fire(adopted, CartEvent.MERGED);
        SableTrainPersistence.persist(adopted);
        SableTrainSyncPacket.broadcast(adopted);
        LoconauticsConstants.LOGGER.info(
                "[sabletrain] plain sub level {} became train {} from merged train {}, {} bogey(s)",
                hostSubId, adopted.id(), gone.id(), rebuilt.bogeys().size());
    }

    /**
     * Only upgrades the target: the powered and schedule flags are set but never cleared, and
     * name, icon and owner are copied only when the target's is empty or null.
     */
    private static void carryIdentity(SableTrain from, SableTrain to) {
        if (from.isPowered() && !to.isPowered()) to.setPowered(true);
        if (from.isScheduleDriven() && !to.isScheduleDriven()) to.setScheduleDriven(true);
        if (to.name().isEmpty() && !from.name().isEmpty()) to.setName(from.name());
        if (to.iconType().isEmpty() && !from.iconType().isEmpty()) to.setIconType(from.iconType());
        if (to.owner() == null && from.owner() != null) to.setOwner(from.owner());
    }

    /**
     * Marks goneSubId as being pulled into hostSubId until PULL_TICKS past the current game time,
     * so a pull begun at tick 1000 stays active through tick 1016. A second call for the same id
     * replaces the earlier pull.
     */
    public static void beginPull(ServerLevel level, UUID goneSubId, UUID hostSubId) {
        PULLING.put(goneSubId, new Pull(hostSubId, level.getGameTime() + PULL_TICKS));
    }

    /**
     * Returns true while the game time is at or below the deadline. The first check after the
     * deadline passes removes the entry.
     */
    public static boolean pulling(ServerLevel level, UUID subId) {
        Pull pull = PULLING.get(subId);
        if (pull == null) {
            return false;
        }
        if (level.getGameTime() > pull.until()) {
            PULLING.remove(subId);
            return false;
        }
        return true;
    }

    /**
     * A sub level counts as merging either as the one being pulled or as the host of an active
     * pull. The host scan walks every pull and evicts expired pulls hosted by subId as it meets
     * them.
     */
    public static boolean merging(ServerLevel level, UUID subId) {
        if (pulling(level, subId)) {
            return true;
        }
        for (Map.Entry<UUID, Pull> entry : PULLING.entrySet()) {
            if (entry.getValue().host().equals(subId) && pulling(level, entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only if one of the two is being pulled into the other, in either direction, and
     * that pull has not expired.
     */
    public static boolean mergingPair(ServerLevel level, UUID a, UUID b) {
        Pull pullA = PULLING.get(a);
        Pull pullB = PULLING.get(b);
        return (pullA != null && pullA.host().equals(b) && pulling(level, a))
                || (pullB != null && pullB.host().equals(a) && pulling(level, b));
    }

    /**
     * Clears a physics staff lock on the sub level if one is present. A null sub is ignored.
     */
    public static void releaseStaffLock(ServerLevel level, SubLevel sub) {
        PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
        if (sub != null && staff.isLocked(sub)) {
            staff.removeLock(sub);
        }
    }

    /**
     * Does nothing for null. Otherwise it fires REMOVED before unregistering, deletes saved data
     * when a server is available, and tells clients to remove the train on its sub level id.
     */
    static void dropTrain(ServerLevel level, SableTrain gone) {
        if (gone == null) {
            return;
        }
        CartLifecycle.fire(gone, CartEvent.REMOVED);
        SableTrainRegistry.remove(gone.id());
        if (level.getServer() != null) {
            SableTrainPersistence.unpersist(level.getServer(), gone.id());
        }
        UUID subId = gone.car() == null ? null : gone.car().subLevelId();
        if (subId != null) {
            SableTrainSyncPacket.broadcastRemoval(subId);
        }
        LoconauticsConstants.LOGGER.info("[sabletrain] train {} dropped, its body is no longer a train",
                gone.id());
    }

    /**
     * host is the sub level doing the pulling, and until is the last game tick at which the pull
     * counts as active.
     */
    private record Pull(UUID host, long until) {}
}
