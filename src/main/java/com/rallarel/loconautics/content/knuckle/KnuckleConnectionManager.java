package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.impact.TrainImpacts;
import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/** Finds facing pairs of knuckles and couples them. */
public final class KnuckleConnectionManager {
    private KnuckleConnectionManager() {}

    /** Watch a level's sub-levels for knuckles. */
    public static void watch(ServerSubLevelContainer container) {
        container.addObserver(new Watcher(container.getLevel()));
    }

    /**
     * There is one per container, bound to that container's level. The tick counter decides full
     * scans against per-tick rematches.
     */
    private static final class Watcher implements SubLevelObserver {
        private final ServerLevel level;
        // UUIDs of sub-levels removed but not yet consumed by a partner
        // check.
        private final Set<UUID> removed = ConcurrentHashMap.newKeySet();
        // Recently approached pairs getting the per-tick fast rematch.
        private List<Watch> watched = new ArrayList<>();
        private int ticks;

        private Watcher(ServerLevel level) {
            this.level = level;
        }

        @Override
        public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
            // Only a real removal counts as a partner loss.
            if (reason == SubLevelRemovalReason.REMOVED) {
                // Joints and rail couplers are released even for a teleport; only the partner-loss
                // record is skipped while in flight.
                KnuckleJoint.releaseAllFor(subLevel.getUniqueId());
                KnuckleRailCoupler.releaseAllFor(subLevel.getUniqueId());
                // A sub-level being teleported keeps its partners.
                if (!SableTeleportation.isInFlight(subLevel.getUniqueId())) {
                    removed.add(subLevel.getUniqueId());
                }
            }
        }

        @Override
        public void tick(SubLevelContainer subLevels) {
            if (!(subLevels instanceof ServerSubLevelContainer container)) {
                return;
            }
            int interval = LoconauticsConfig.KNUCKLE_SCAN_INTERVAL.get();
            // The full scan runs on ticks 0, interval, 2×interval and so on; with an interval of
            // 20, the 19 ticks in between only re-check the watched pairs.
            if (ticks++ % interval != 0) {
                coupleWatched(); // catch approaches the full scan would miss
                return;
            }
            Map<UUID, List<KnuckleBlockEntity>> knuckles = collectKnuckles(container);
            // This runs before the empty check so the removed set is drained on every full scan,
            // even when no knuckles exist.
            dropRemovedPartners(container, knuckles);
            if (knuckles.isEmpty()) {
                return; // no knuckles found
            }
            scanForNewConnections(container, knuckles);
            validateExistingConnections(container, knuckles);
        }

        /**
         * A knuckle whose partner sub-level was removed can't revalidate over time. Forget the link at once
         */
        private void dropRemovedPartners(
                ServerSubLevelContainer container, Map<UUID, List<KnuckleBlockEntity>> knuckles) {
            if (removed.isEmpty()) {
                return;
            }
            for (List<KnuckleBlockEntity> list : knuckles.values()) {
                for (KnuckleBlockEntity be : list) {
                    UUID partner = be.getPartnerSubLevelId();
                    boolean alive = partner != null
                            && container.getSubLevel(partner)
                                            instanceof ServerSubLevel live
                                    && !live.isRemoved();
                    // A partner whose sub-level is live again under the same id keeps its link
                    // even though it was recorded as removed.
                    if (partner != null && removed.contains(partner) && !alive) {
                        LoconauticsConstants.LOGGER.info(
                                "[iss234k] uncouple {} reason=partner was removed",
                                be.getBlockPos());
                        be.clearConnection();
                        be.clearPartner();
                    }
                }
            }
            // A removal counts for one full scan only; knuckles not seen in this scan are never
            // matched against it.
            removed.clear();
        }

        /**
         * Re-check recently approached pairs every tick so they couple within a tick instead of
         * waiting up to a scan interval.
         */
        private void coupleWatched() {
            for (Watch w : watched) {
                if (w.subA().isRemoved()
                        || w.subB().isRemoved()
                        || w.beA().isRemoved()
                        || w.beB().isRemoved()
                        || !available(w.beA())
                        || !available(w.beB())) {
                    continue;
                }
                // Poses are re-read every tick. A watched pair that is already connected fails
                // available(), so it is never linked twice.
                if (canConnect(freeOf(w.beA(), w.subA()), freeOf(w.beB(), w.subB()))) {
                    connect(w.subA(), w.beA(), w.subB(), w.beB());
                }
            }
        }

        private void scanForNewConnections(
                ServerSubLevelContainer container, Map<UUID, List<KnuckleBlockEntity>> knuckles) {
            List<Free> free = new ArrayList<>();
            for (Map.Entry<UUID, List<KnuckleBlockEntity>> entry : knuckles.entrySet()) {
                ServerSubLevel sub = asSubLevel(container, entry.getKey());
                if (sub == null) {
                    continue;
                }
                for (KnuckleBlockEntity be : entry.getValue()) {
                    if (available(be)) {
                        free.add(freeOf(be, sub));
                    }
                }
            }
            List<Watch> near = new ArrayList<>();
            for (int i = 0; i < free.size(); i++) {
                Free a = free.get(i);
                // The loop stops once a is connected, so a knuckle couples to at most one partner
                // per scan.
                for (int j = i + 1; j < free.size() && !a.be().isConnected(); j++) {
                    Free b = free.get(j);
                    if (b.be().isConnected()) {
                        continue;
                    }
                    if (canConnect(a, b)) {
                        connect(a.sub(), a.be(), b.sub(), b.be());
                    } else if (canMate(a, b, KnuckleTuning.WATCH_REACH)) { // facing pair close: watch per tick to dock fast
                        near.add(new Watch(a.be(), a.sub(), b.be(), b.sub()));
                    }
                }
            }
            watched = near;
        }

        /**
         * stillHeldApart has a side effect: checking availability can release a stale hold.
         */
        private boolean available(KnuckleBlockEntity be) {
            return !be.isConnected()
                    && !be.isReleasing()
                    && !be.isCouplingLocked()
                    && !be.isRedstoneLocked()
                    && !stillHeldApart(be);
        }

        /**
         * Self-heals a leaked decoupling lock. A hold is live only while the held pair still
         * sits within the open gap. Once that is lost, the hold is released.
         */
        private boolean stillHeldApart(KnuckleBlockEntity be) {
            if (!be.isHeldApart()) {
                return false;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            ServerSubLevel own = Sable.HELPER.getContaining(be) instanceof ServerSubLevel s ? s : null;
            ServerSubLevel other =
                    container == null
                            ? null
                            : asSubLevel(container, be.holdSubLevelId());
            // The hold stays live only while both sub-levels are live, the held partner block
            // entity still sits at the recorded position, and the hinges are closer than
            // mateOpenGap. Any other case releases it.
            if (own != null
                    && other != null
                    && be.holdLocalPos() != null
                    && other.getLevel().getBlockEntity(be.holdLocalPos())
                            instanceof KnuckleBlockEntity otherBe
                    && hingeGap(own, be, other, otherBe) < KnuckleTuning.mateOpenGap) {
                return true;
            }
            be.releaseHold();
            LoconauticsConstants.LOGGER.info(
                    "[maneuver] decouple lock released {}", be.getBlockPos());
            return false;
        }

        private Free freeOf(KnuckleBlockEntity be, ServerSubLevel sub) {
            Vector3d facing = worldFacing(sub, facing(be));
            return new Free(
                    be,
                    sub,
                    sub.logicalPose()
                            .transformPosition(
                                    KnuckleBlockEntity.tipLocal(
                                            be.getBlockPos(), facing(be))),
                    facing,
                    matable(sub, facing));
        }

        /**
         * Mating needs a registered, railed train whose couplers are glued and whose bogeys are
         * all on track.
         */
        private static boolean matable(ServerSubLevel sub, Vector3d facing) {
            SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
            if (train == null || train.isDerailed() || !KnuckleRailCoupler.glued(sub)) {
                return false;
            }
            for (SableTrain.Bogey bogey : train.car().bogeys()) {
                if (train.isBogeyOffTrack(bogey.localPos())) {
                    return false;
                }
            }
            Vector3d up = sub.logicalPose()
                    .transformNormal(new Vector3d(0, 1, 0), new Vector3d())
                    .normalize();
            // 0.05 allows about 2.9° of tilt: a facing with |y| ≤ 0.05 pitches at most asin(0.05).
            // The up vector's horizontal part ≤ 0.05 bounds roll and pitch the same way.
            return Math.abs(facing.y) <= KnuckleTuning.MAX_TILT_SIN
                    && Math.sqrt(up.x * up.x + up.z * up.z) <= KnuckleTuning.MAX_TILT_SIN;
        }

        private void validateExistingConnections(
                ServerSubLevelContainer container, Map<UUID, List<KnuckleBlockEntity>> knuckles) {
            for (Map.Entry<UUID, List<KnuckleBlockEntity>> entry : knuckles.entrySet()) {
                ServerSubLevel sub = asSubLevel(container, entry.getKey());
                if (sub == null) {
                    continue;
                }
                for (KnuckleBlockEntity be : entry.getValue()) {
                    if (be.isConnected()) {
                        validateOne(container, sub, be);
                    } else if (be.isReleasing()) {
                        tickRelease(container, sub, be);
                    }
                }
            }
        }

        /**
         * Advance a pending release. If the partner is releasing back toward this knuckle and
         * neither is locked, the pair reconnects. Once the hinge gap has opened, the partner is
         * forgotten. A partner that is gone is forgotten at once.
         */
        private void tickRelease(
                ServerSubLevelContainer container, ServerSubLevel sub, KnuckleBlockEntity be) {
            ServerSubLevel partnerSub = asSubLevel(container, be.getPartnerSubLevelId());
            BlockPos partnerPos = be.getPartnerLocalPos();
            if (partnerSub == null
                    || partnerPos == null
                    || !(partnerSub.getLevel().getBlockEntity(partnerPos)
                            instanceof KnuckleBlockEntity partnerBe)) {
                be.clearPartner(); // partner gone
                return;
            }
            // Resuming needs both sides releasing toward each other, so one side releasing alone
            // never re-links.
            if (canResume(sub, be, partnerBe)) {
                be.setConnection(
                        partnerSub.getUniqueId(), partnerPos);
                partnerBe.setConnection(sub.getUniqueId(), be.getBlockPos());
                SubLevelContacts.disableCoupled(sub, partnerSub); // knuckles dock again
                return;
            }
            // The partner record is kept until the hinges open to mateOpenGap, so the pair can
            // still resume while close.
            if (hingeGap(sub, be, partnerSub, partnerBe) >= KnuckleTuning.mateOpenGap) {
                be.clearPartner(); // pair has opened
            }
        }

        /**
         * Checks a coupled knuckle. Drops the link when no partner is recorded, the partner
         * sub-level is gone, the partner block entity has been missing too long, either side is
         * redstone locked, or the pair is torn apart.
         */
        private void validateOne(
                ServerSubLevelContainer container, ServerSubLevel sub, KnuckleBlockEntity be) {
            UUID partnerId = be.getPartnerSubLevelId();
            BlockPos partnerPos = be.getPartnerLocalPos();
            if (partnerId == null || partnerPos == null) {
                LoconauticsConstants.LOGGER.info(
                        "[iss234k] uncouple {} reason=no partner recorded",
                        be.getBlockPos());
                be.clearConnection(); // no partner ever recorded
                return;
            }
            // getSubLevel is used instead of asSubLevel so that an unloaded partner, which keeps
            // the link, is told apart from a removed one, which drops it.
            SubLevel loaded = container.getSubLevel(partnerId);
            if (loaded == null) {
                return; // partner not loaded. Wait for it to reappear
            }
            if (!(loaded instanceof ServerSubLevel partnerSub) || partnerSub.isRemoved()) {
                LoconauticsConstants.LOGGER.info(
                        "[iss234k] uncouple {} reason=partner removed or not a server sub level",
                        be.getBlockPos());
                be.clearConnection();
                be.clearPartner();
                return;
            }
            // The partner must be connected and point back at exactly this sub-level and position.
            // A one-sided link is tolerated until partnerMissedTooLong reports it.
            if (!(partnerSub.getLevel().getBlockEntity(partnerPos) instanceof KnuckleBlockEntity partnerBe)
                    || !(partnerBe.isConnected()
                            && sub.getUniqueId().equals(partnerBe.getPartnerSubLevelId())
                            && be.getBlockPos().equals(partnerBe.getPartnerLocalPos()))) {
                if (be.partnerMissedTooLong()) { // partner block entity truly gone. Not a load gap
                    LoconauticsConstants.LOGGER.info(
                            "[iss234k] uncouple {} reason=partner block entity missing"
                                    + " partnerPos={} partnerBe={} partnerBack={} mePosOnPartner={} level={}",
                            be.getBlockPos(),
                            partnerPos,
                            partnerSub.getLevel().getBlockEntity(partnerPos),
                            (partnerSub.getLevel().getBlockEntity(partnerPos)
                                    instanceof KnuckleBlockEntity back)
                                    ? back.getPartnerLocalPos() + "/" + back.getPartnerSubLevelId()
                                    : "n/a",
                            be.getBlockPos(),
                            partnerSub.getLevel().dimension().location());
                    be.clearConnection();
                    be.clearPartner();
                }
                return;
            }
            be.partnerSeen();
            // Contacts between coupled cars are disabled again on every scan while the link holds.
            SubLevelContacts.disableCoupled(sub, partnerSub);
            double gap = hingeGap(sub, be, partnerSub, partnerBe);
            // decouple if locked or torn apart
            if (be.isRedstoneLocked()
                    || partnerBe.isRedstoneLocked()
                    || tornApart(be, sub, partnerSub, gap)) {
                LoconauticsConstants.LOGGER.info(
                        "[iss234k] uncouple {} reason=torn or locked gap={} redstone={}/{} derailed={}/{}",
                        be.getBlockPos(),
                        gap,
                        be.isRedstoneLocked(),
                        partnerBe.isRedstoneLocked(),
                        KnuckleJoint.derailed(sub),
                        KnuckleJoint.derailed(partnerSub));
                // disconnect clears the connection on both sides but keeps the partner records.
                disconnect(level, be.getBlockPos());
            }
        }
    }

    /**
     * Links both halves. Only cars whose couplers are glued to the rail are coupled, and not in a
     * hit that derails.
     */
    private static void connect(
            ServerSubLevel subA, KnuckleBlockEntity beA, ServerSubLevel subB, KnuckleBlockEntity beB) {
        // A refused pair stays free, so a watched pair keeps retrying each tick until both cars
        // are glued.
        if (!KnuckleRailCoupler.glued(subA) || !KnuckleRailCoupler.glued(subB)) {
            return; // couplers not glued on both cars yet
        }
        // Knuckles meeting in a hit fast enough to derail do not couple: the hit is the collision's.
        Vector3d velocityA = SubLevelData.linearVelocity(subA), velocityB = SubLevelData.linearVelocity(subB);
        if (velocityA != null && velocityB != null && TrainImpacts.derailingHit(velocityA.sub(velocityB).dot(worldFacing(subA, facing(beA))),
                SableTrainRegistry.bySubLevel(subA.getUniqueId()), subA, SableTrainRegistry.bySubLevel(subB.getUniqueId()), subB)) return;
        beA.setConnection(subB.getUniqueId(), beB.getBlockPos());
        beB.setConnection(subA.getUniqueId(), beA.getBlockPos());
        SubLevelContacts.disableCoupled(subA, subB); // no contacts between the coupled cars
    }

    private static boolean tornApart(
            KnuckleBlockEntity be, ServerSubLevel sub, ServerSubLevel partnerSub, double gap) {
        // A hinge gap over 8 always tears the pair, whatever the rigidity or staff hold.
        if (gap > KnuckleTuning.BREAK_DISTANCE) {
            return true;
        }
        // Below that, tearing needs the engage phase done, at least one non-rigid coupler, and no
        // staff hold on either car.
        return be.engageDone()
                && (!KnuckleRailCoupler.rigid(sub) || !KnuckleRailCoupler.rigid(partnerSub))
                && !ExternalForceDerail.staffHolds(sub)
                && !ExternalForceDerail.staffHolds(partnerSub);
    }

    /**
     * Both ready, on different sub-levels, roughly facing each other and within reach. Only the
     * reach differs between mating and docking.
     */
    private static boolean canMate(Free a, Free b, double reach) {
        // A sub-level never mates with itself, even if it carries two facing knuckles.
        if (a.sub() == b.sub() || !a.ready() || !b.ready()) {
            return false;
        }
        // A dot of -0.4 or less means the facings are at least about 113.6° apart (acos -0.4),
        // i.e. within about 66° of head-on.
        if (a.facing().dot(b.facing()) > KnuckleTuning.OPPOSED_DOT) {
            return false; // must roughly face each other
        }
        Vector3d toB = b.tip().sub(a.tip(), new Vector3d());
        if (toB.length() >= reach) {
            return false;
        }
        double alongA = toB.dot(a.facing()); // a must be heading toward b
        double alongB = -toB.dot(b.facing()); // b must be heading toward a
        // Each tip may overshoot the other by up to 0.25 along its own facing and still count as
        // approaching.
        return alongA >= -KnuckleTuning.FRONT_SLACK && alongB >= -KnuckleTuning.FRONT_SLACK;
    }

    /**
     * Mating within the connect distance, plus a small sideways offset.
     */
    private static boolean canConnect(Free a, Free b) {
        if (!canMate(a, b, KnuckleTuning.connectDistance)) {
            return false;
        }
        Vector3d toB = b.tip().sub(a.tip(), new Vector3d());
        // This removes the component along a's facing, which is unit length, leaving the sideways
        // offset. For example, toB (0.5, 0, 0.2) with facing +x leaves 0.2, which connects.
        Vector3d perp = toB.fma(-toB.dot(a.facing()), a.facing(), new Vector3d());
        return perp.length() <= KnuckleTuning.MAX_OFFSET;
    }

    /**
     * The partner is releasing back toward this knuckle and neither side is locked.
     */
    private static boolean canResume(
            ServerSubLevel sub, KnuckleBlockEntity be, KnuckleBlockEntity partnerBe) {
        return partnerBe.isReleasing()
                && sub.getUniqueId().equals(partnerBe.getPartnerSubLevelId())
                && be.getBlockPos().equals(partnerBe.getPartnerLocalPos())
                && !be.isRedstoneLocked()
                && !partnerBe.isRedstoneLocked()
                && !be.isCouplingLocked()
                && !partnerBe.isCouplingLocked();
    }

    /**
     * World-space distance between the two hinge pivots.
     */
    private static double hingeGap(
            ServerSubLevel subA, KnuckleBlockEntity beA, ServerSubLevel subB, KnuckleBlockEntity beB) {
        // The gap is measured between hinge pivots, not tips, so it differs from the tip distance
        // used for mating.
        Vector3d hingeA = subA.logicalPose()
                .transformPosition(
                        KnuckleBlockEntity.hingeLocal(
                                beA.getBlockPos(), facing(beA)));
        Vector3d hingeB = subB.logicalPose()
                .transformPosition(
                        KnuckleBlockEntity.hingeLocal(
                                beB.getBlockPos(), facing(beB)));
        return hingeA.distance(hingeB);
    }

    /** Drop {@code worldPos} and its partner's half of the connection. */
    public static void disconnect(Level level, BlockPos worldPos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(serverLevel.getBlockEntity(worldPos)
                instanceof KnuckleBlockEntity be)) {
            return;
        }
        if (!be.isConnected()) {
            return;
        }
        // A partner whose sub-level isn't loaded keeps its half. Validation drops it later, once
        // its own back-check fails for long enough.
        KnuckleBlockEntity partnerBe = loadedPartner(serverLevel, be);
        if (partnerBe != null && partnerBe.isConnected()) {
            partnerBe.clearConnection();
        }
        be.clearConnection();
    }

    /**
     * Clear the partner's connection and partner link when it still points back at
     * {@code worldPos}.
     */
    public static void sever(Level level, BlockPos worldPos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(serverLevel.getBlockEntity(worldPos)
                instanceof KnuckleBlockEntity be)) {
            return;
        }
        KnuckleBlockEntity partnerBe = loadedPartner(serverLevel, be);
        // Only the partner is cleared, and only when its recorded position equals worldPos. The
        // knuckle at worldPos is left as it is.
        if (partnerBe != null && worldPos.equals(partnerBe.getPartnerLocalPos())) {
            partnerBe.clearConnection();
            partnerBe.clearPartner();
        }
    }

    /**
     * The partner knuckle's BlockEntity, if its sub-level is loaded right now.
     */
    private static KnuckleBlockEntity loadedPartner(ServerLevel level, KnuckleBlockEntity be) {
        UUID partnerSubLevelId = be.getPartnerSubLevelId();
        BlockPos partnerLocalPos = be.getPartnerLocalPos();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // This returns null on any missing id, position, sub-level or block entity.
        if (container != null
                && partnerSubLevelId != null
                && partnerLocalPos != null
                && container.getSubLevel(partnerSubLevelId)
                        instanceof ServerSubLevel partnerSub) {
            return partnerSub.getLevel().getBlockEntity(partnerLocalPos)
                            instanceof KnuckleBlockEntity partnerBe
                    ? partnerBe
                    : null;
        }
        return null;
    }

    /**
     * A free knuckle with its world-space tip, world facing and readiness to mate.
     */
    private record Free(
            KnuckleBlockEntity be,
            ServerSubLevel sub,
            Vector3d tip,
            Vector3d facing,
            boolean ready) {}

    /** A staged pair under fast rematch after both knuckles were seen free. */
    private record Watch(
            KnuckleBlockEntity beA, ServerSubLevel subA, KnuckleBlockEntity beB, ServerSubLevel subB) {}

    private static Map<UUID, List<KnuckleBlockEntity>> collectKnuckles(
            ServerSubLevelContainer container) {
        Map<UUID, List<KnuckleBlockEntity>> cache = new HashMap<>();
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            // Sub-levels with no knuckles are left out, so their ids never reach the scan or
            // validation.
            if (!sub.isRemoved() && !PortalTwins.isTwin(sub)) { // portal twins are skipped
                List<KnuckleBlockEntity> list =
                        SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class);
                if (!list.isEmpty()) {
                    cache.put(sub.getUniqueId(), list);
                }
            }
        }
        return cache;
    }

    /** The live sub-level for {@code id}, or null if gone or being removed. */
    private static ServerSubLevel asSubLevel(ServerSubLevelContainer container, UUID id) {
        // A null id gives null rather than a lookup.
        return id != null
                        && container.getSubLevel(id) instanceof ServerSubLevel sub
                        && !sub.isRemoved()
                ? sub
                : null;
    }

    private static Direction facing(KnuckleBlockEntity be) {
        return be.getBlockState().getValue(KnuckleBlock.FACING);
    }

    private static Vector3d worldFacing(ServerSubLevel sub, Direction facing) {
        Vector3d local =
                new Vector3d(
                        facing.getStepX(), facing.getStepY(), facing.getStepZ());
        // The result is normalized so that the dot products in canMate are cosines. The local
        // vector is transformed in place.
        return sub.logicalPose().transformNormal(local, local).normalize();
    }
}
