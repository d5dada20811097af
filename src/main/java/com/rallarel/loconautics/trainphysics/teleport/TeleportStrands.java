package com.rallarel.loconautics.trainphysics.teleport;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.strand.StrandEndpoints;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.common.strand.StrandLength;
import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrand;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrandManager;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandDriver;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.index.SimItems;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Keeps the strands that join one moving piece to another alive across a teleport.
 * <p>
 * A strand is torn down in the level it leaves and put back up in the level it lands in. Endpoints
 * are carried as local positions on their sub levels, shifted by the per sub level {@link Shift}
 * and resolved against the destination container when the strand is rebuilt.
 */
public final class TeleportStrands {
    /**
     * Cached reflective handle to the rope's private point list. It stays null until the first
     * successful lookup, and a failed lookup leaves it null, so the next call tries again.
     */
    @Nullable
    private static Field pointsField;

    /**
     * Recorded shape of a rope, everything {@link #restore} needs to lay the same arc back
     * down in the destination level.
     * <p>
     * The points are captured as offsets from each endpoint's sub level rather than as world
     * positions, so the rope comes back in the same frame it left in. The two streams are the same
     * points seen from each end; on restore they are blended from one end to the other.
     */
    private record RopeShape(List<Vector3d> viaA, List<Vector3d> viaB, double extension) {
        @Nullable
        static RopeShape of(@Nullable SubLevelContainer container, ServerRopeStrand strand,
                                   RopeAttachment a, RopeAttachment b) {
            ServerSubLevel anchorA = StrandEndpoints.subLevel(container, a.subLevelID());
            ServerSubLevel anchorB = StrandEndpoints.subLevel(container, b.subLevelID());
            if (anchorA == null || anchorB == null) {
                return null;
            }
            // An active strand's pose is updated first so the points read below match where the
            // rope is now.
            if (strand.isActive()) {
                strand.updatePose();
            }
            List<Vector3d> viaA = new ArrayList<>();
            List<Vector3d> viaB = new ArrayList<>();
            for (Vector3d world : strand.getPoints()) {
                // Each world point is stored twice, once local to each anchor, so either end can
                // place it after the move.
                viaA.add(anchorA.logicalPose().transformPositionInverse(world, new Vector3d()));
                viaB.add(anchorB.logicalPose().transformPositionInverse(world, new Vector3d()));
            }
            return new RopeShape(viaA, viaB, strand.getExtension());
        }
    }

    /** Both endpoints are offsets into a sub level, so a rope needs both ends inside the cluster. */
    private record RopeJoint(UUID subA, BlockPos localA, UUID subB, BlockPos localB, @Nullable RopeShape shape) {}

    /** {@code winchSub} is the sub level holding the winch, resolved at capture time. */
    private record HoseJoint(HoseStrand strand, @Nullable UUID winchSub) {}

    /** A horizontal offset applied to local positions on a sub level, by the whole block. */
    public record Shift(int dx, int dz) {
        /**
         * Only x and z move, y is kept. For example Shift(16, -32) maps (3, 64, 5) to (19, 64,
         * -27).
         */
        public BlockPos apply(BlockPos p) {
            return new BlockPos(p.getX() + dx, p.getY(), p.getZ() + dz);
        }

        public Vector3d apply(Vector3d v) {
            // Vector3d.add changes v in place and returns it, so callers that must keep the
            // original pass a copy.
            return v.add(dx, 0, dz);
        }
    }

    /** Every strand that touched the cluster, split by whether it survives the move. */
    public static final class Carry {
        private final List<RopeJoint> ropes = new ArrayList<>();
        private final List<SteelCableStrand> cables = new ArrayList<>();
        private final List<ScrewLinkStrand> screws = new ArrayList<>();
        private final List<HoseJoint> hoses = new ArrayList<>();
        private int cut;

        /** How many strands were cut instead of carried. */
        public int cut() {
            return cut;
        }

        public int carried() {
            return ropes.size() + cables.size() + screws.size() + hoses.size();
        }
    }

    private TeleportStrands() {
    }

    /**
     * Takes every rope, cable, screw link and hose that has an end inside the moving cluster.
     * <p>
     * A rope whose ends are both inside moves with the ship and is rebuilt at the destination. A
     * rope with only one end inside is cut and its coupling dropped. A hose with only its nozzle
     * inside is cut too. Must run while the strands are still in the source level.
     */
    public static Carry capture(ServerLevel level, Set<UUID> moving) {
        Carry carry = new Carry();
        captureRopes(level, moving, carry);
        captureCables(level, moving, carry);
        captureScrews(level, moving, carry);
        captureHoses(level, moving, carry);
        return carry;
    }

    // Simulated ropes live in its server rope manager; holders on the moving sub levels are also
    // scanned so owned strands are found, and membership is read off the endpoints.
    private static void captureRopes(ServerLevel level, Set<UUID> cluster, Carry carry) {
        ServerLevelRopeManager manager = ServerLevelRopeManager.getOrCreate(level);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (manager == null) {
            return;
        }
        // Keyed by strand UUID, so a strand found both in the manager and through a holder is
        // handled once. Manager strands keep their order first.
        Map<UUID, ServerRopeStrand> seen = new LinkedHashMap<>();
        for (ServerRopeStrand strand : manager.getAllStrands()) {
            seen.put(strand.getUUID(), strand);
        }
        for (UUID id : cluster) {
            ServerSubLevel body = StrandEndpoints.subLevel(container, id);
            for (BlockEntity entry : SubLevelBlocks.blockEntities(body)) {
                // Only holders that report owning a non-null strand contribute one.
                if (entry instanceof SmartBlockEntity smart && smart.getBehaviour(RopeStrandHolderBehavior.TYPE) instanceof RopeStrandHolderBehavior holder
                        && holder.ownsRope() && holder.getOwnedStrand() != null) {
                    seen.putIfAbsent(holder.getOwnedStrand().getUUID(), holder.getOwnedStrand());
                }
            }
        }
        for (ServerRopeStrand strand : List.copyOf(seen.values())) {
            RopeAttachment start = strand.getAttachment(RopeAttachmentPoint.START);
            RopeAttachment end = strand.getAttachment(RopeAttachmentPoint.END);
            // A missing attachment counts as outside the cluster.
            boolean startIn = start != null && cluster.contains(start.subLevelID());
            boolean endIn = end != null && cluster.contains(end.subLevelID());
            if (!startIn && !endIn) {
                continue;
            }
            boolean whole = startIn && endIn;
            // The shape has to be read before destroyRope below, because it needs the live
            // strand's points and both anchors' poses.
            RopeShape shape = whole ? RopeShape.of(container, strand, start, end) : null;
            // The rope is rebuilt from its endpoints, so the strand itself can be torn down now.
            if (!destroyRope(level, container, manager, strand, start, !whole)) {
                carry.cut++;
                continue;
            }
            if (whole) {
                carry.ropes.add(new RopeJoint(start.subLevelID(), start.blockAttachment(),
                        end.subLevelID(), end.blockAttachment(), shape));
            } else {
                carry.cut++;
            }
        }
    }

    /**
     * Tears the rope down through its holder. Returns false if there was no holder owning it and the
     * strand had to be removed directly.
     */
    private static boolean destroyRope(ServerLevel level, @Nullable SubLevelContainer container, ServerLevelRopeManager manager,
                                       ServerRopeStrand strand, @Nullable RopeAttachment start, boolean dropItem) {
        RopeStrandHolderBehavior owner = start == null ? null
                : holderAt(level, container, start.subLevelID(), start.blockAttachment());
        // The holder must own this exact strand instance, not merely any rope.
        if (owner != null && owner.getOwnedStrand() == strand) {
            owner.destroyRope(null, null, dropItem);
            return true;
        }
        // No holder owns the strand, so it is pulled out of the physics system and the manager
        // directly and its coupling is dropped.
        LoconauticsConstants.LOGGER.warn("[teleport] rope {} has no live owner, removing it without its holder", strand.getUUID());
        // The drop point is the START endpoint. With no START attachment the point is null and
        // nothing is dropped.
        Vector3d at = start == null ? null
                : StrandEndpoints.worldPoint(level, container, start.subLevelID(), start.blockAttachment());
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (system != null && strand.isActive()) {
            system.removeObject(strand);
        }
        manager.removeStrand(strand.getUUID());
        drop(level, at, new ItemStack(SimItems.ROPE_COUPLING.get()));
        return false;
    }

    // A cable with both ends in the cluster has its rope object removed and clients told to drop
    // it, then it is carried. A cable with only one end in the cluster is detached through the driver.
    private static void captureCables(ServerLevel level, Set<UUID> cluster, Carry carry) {
        SteelCableStrandManager strands = SteelCableStrandManager.get(level);
        SteelCableRopeManager ropes = SteelCableRopeManager.get(level);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (strands == null || ropes == null || system == null) {
            return;
        }
        // Iterates a snapshot, since removal and detach may change the manager's collection.
        for (SteelCableStrand cable : List.copyOf(strands.all())) {
            boolean aIn = cluster.contains(cable.subA);
            boolean bIn = cluster.contains(cable.subB);
            if (!aIn && !bIn) {
                continue;
            }
            if (aIn && bIn) {
                ropes.remove(system, cable.id);
                PacketDistributor.sendToPlayersInDimension(level,
                        StrandPointsPacket.removal(cable.type.kind(), cable.id));
                carry.cables.add(cable);
            } else {
                SteelCableStrandDriver.detach(level, strands, ropes, cable, null);
                carry.cut++;
            }
        }
    }

    /**
     * Screw links have no holder block, their state is the manager and the rope object hangs off
     * the strand. A link is carried when its A end moves.
     */
    private static void captureScrews(ServerLevel level, Set<UUID> cluster, Carry carry) {
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(level);
        ScrewLinkRopeManager ropes = ScrewLinkRopeManager.get(level);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (strands == null || ropes == null || system == null) {
            return;
        }
        for (ScrewLinkStrand strand : List.copyOf(strands.all())) {
            boolean aIn = cluster.contains(strand.subA);
            // An uncoupled link has no B end, so only its A end decides.
            boolean bIn = strand.isCoupled() && cluster.contains(strand.subB);
            if (!aIn && !bIn) {
                continue;
            }
            // The rope object goes away either way; it is rebuilt from the strand's anchors.
            ropes.remove(system, strand.id);
            PacketDistributor.sendToPlayersInDimension(level,
                    StrandPointsPacket.removal(StrandKind.SCREW_LINK, strand.id));
            // A link whose A end moves while B stays is uncoupled and still carried, so it counts
            // in both cut and carried().
            if (strand.isCoupled() && aIn != bIn) {
                // Only one end moves, so the link is uncoupled from its B end.
                strand.subB = null;
                strand.localB = null;
                carry.cut++;
            }
            if (aIn) {
                carry.screws.add(strand);
            } else {
                // The link stays in the source level, so its points are cleared and its rope is
                // rebuilt there from the anchors left.
                strand.points = null;
                strands.touch();
            }
        }
    }

    // A hose belongs to the sub level its winch sits on; the nozzle may sit on a sub level of its own.
    private static void captureHoses(ServerLevel level, Set<UUID> cluster, Carry carry) {
        HoseStrandManager strands = HoseStrandManager.get(level);
        HoseRopeManager ropes = HoseRopeManager.get(level);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (strands == null || ropes == null || system == null) {
            return;
        }
        for (HoseStrand hose : List.copyOf(strands.all())) {
            // The winch's sub level is looked up from its position. When the winch is not on a sub
            // level, winchSub is null and the A end never counts as moving.
            SubLevel host = Sable.HELPER.getContaining(level, hose.winchPos);
            UUID winchSub = host == null ? null : host.getUniqueId();
            boolean aIn = winchSub != null && cluster.contains(winchSub);
            // A nozzle with no sub level never counts as moving.
            boolean bIn = hose.nozzleSubLevelId != null && cluster.contains(hose.nozzleSubLevelId);
            if (!aIn && !bIn) {
                continue;
            }
            // Carried only when the winch moves and the nozzle either has no local anchor or moves
            // as well. Every other mix reaches the cut branch, including a nozzle moving without
            // its winch.
            if (aIn && (hose.nozzleLocalPos == null || bIn)) {
                ropes.remove(system, hose.id);
                PacketDistributor.sendToPlayersInDimension(level,
                        StrandPointsPacket.removal(StrandKind.HOSE_LINK, hose.id));
                carry.hoses.add(new HoseJoint(hose, winchSub));
            } else {
                // Only one end moves, so the hose is cut at its winch.
                if (StrandEndpoints.blockEntity(level, container, winchSub, hose.winchPos) instanceof HoseWinchBlockEntity winch) {
                    winch.onWinchBroken();
                }
                carry.cut++;
            }
        }
    }

    /**
     * Rebuilds every strand of {@code carry} in its destination level and drops what cannot come
     * along any more, a cable whose ends no longer fit in the span limit or a rope whose endpoint
     * has no holder on it. {@code where} maps a sub level to the level it landed in.
     */
    public static void restore(Carry carry, Map<UUID, ServerLevel> where, ServerLevel fallback, Map<UUID, Shift> shifts) {
        // Each strand is rebuilt on its own. One that fails is dropped or skipped without
        // affecting the rest.
        for (RopeJoint joint : carry.ropes) {
            respawnRope(joint, where, fallback, shifts);
        }
        for (SteelCableStrand cable : carry.cables) {
            respawnCable(cable, where, fallback, shifts);
        }
        for (ScrewLinkStrand screw : carry.screws) {
            respawnScrew(screw, where, fallback, shifts);
        }
        for (HoseJoint hose : carry.hoses) {
            respawnHose(hose, where, fallback, shifts);
        }
    }

    private static void respawnScrew(ScrewLinkStrand strand, Map<UUID, ServerLevel> where, ServerLevel none,
                                     Map<UUID, Shift> cell) {
        // The link is rebuilt in the level its A end landed in. A sub level missing from where
        // falls back to the given level.
        ServerLevel aLevel = where.getOrDefault(strand.subA, none);
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(aLevel);
        if (strands == null) {
            return;
        }
        // shifted leaves the position as it is when the sub level has no Shift.
        strand.localA = shifted(cell, strand.subA, strand.localA);
        if (strand.isCoupled()) {
            strand.localB = shifted(cell, strand.subB, strand.localB);
        }
        // Clears the points so the rope is rebuilt from the new anchors.
        strand.points = null;
        strands.touch();
        LoconauticsConstants.LOGGER.info("[strandcross] screw link {} rebuilt in {} coupled={}",
                strand.id, where.getOrDefault(strand.subA, none).dimension().location(), strand.isCoupled());
    }

    private static BlockPos shifted(Map<UUID, Shift> cell, UUID sub, BlockPos local) {
        Shift address = cell.get(sub);
        // A sub level with no entry in the shift map keeps its local position unchanged.
        return address == null ? local : address.apply(local);
    }

    private static void respawnHose(HoseJoint joint, Map<UUID, ServerLevel> where, ServerLevel none,
                                    Map<UUID, Shift> cell) {
        HoseStrand strand = joint.strand();
        ServerLevel winchLevel = where.getOrDefault(joint.winchSub(), none);
        HoseStrandManager strands = HoseStrandManager.get(winchLevel);
        if (strands == null) {
            return;
        }
        // Two local anchors, one per sub level, each shifted by its own sub level's offset.
        strand.winchPos = shifted(cell, joint.winchSub(), strand.winchPos);
        if (strand.nozzleLocalPos != null) {
            strand.nozzleLocalPos = shifted(cell, strand.nozzleSubLevelId, strand.nozzleLocalPos);
        }
        // Clears the points so the rope is rebuilt from the new anchors.
        strand.points = null;
        strands.touch();
        LoconauticsConstants.LOGGER.info("[strandcross] hose {} rebuilt in {} nozzle={}",
                strand.id, winchLevel.dimension().location(), strand.nozzleLocalPos != null);
    }

    private static void respawnRope(RopeJoint joint, Map<UUID, ServerLevel> where, ServerLevel none,
                                    Map<UUID, Shift> cell) {
        ServerLevel aLevel = where.getOrDefault(joint.subA(), none);
        BlockPos a = shifted(cell, joint.subA(), joint.localA());
        BlockPos b = shifted(cell, joint.subB(), joint.localB());
        SubLevelContainer container = SubLevelContainer.getContainer(aLevel);
        RopeStrandHolderBehavior holderA = holderAt(aLevel, container, joint.subA(), a);
        ServerLevel bLevel = where.getOrDefault(joint.subB(), none);
        // Both holders must sit in the same destination level. Otherwise holderB stays null, no
        // rope is made, and the coupling is dropped at A.
        RopeStrandHolderBehavior holderB = bLevel == aLevel ? holderAt(aLevel, container, joint.subB(), b) : null;
        // createRope is reached only when both holders were found.
        boolean built = holderA != null && holderB != null && holderA.createRope(holderB, false);
        LoconauticsConstants.LOGGER.info("[strandcross] rope {} to {} holders={}/{} made={} in {}",
                joint.subA(), joint.subB(), holderA != null, holderB != null, built, aLevel.dimension().location());
        if (built) {
            restoreShape(holderA, joint, where, none, cell);
        } else {
            // The coupling is dropped at A's new world position. If that cannot be resolved,
            // nothing is dropped.
            Vector3d at = StrandEndpoints.worldPoint(aLevel, container, joint.subA(), a);
            LoconauticsConstants.LOGGER.warn("[teleport] rope between {} and {} could not be respawned, dropping it",
                    joint.subA(), joint.subB());
            drop(aLevel, at, new ItemStack(SimItems.ROPE_COUPLING.get()));
        }
    }

    /**
     * Lays the recorded arc back into the new rope instead of the straight line it starts as.
     * Both streams are placed against the sub level they now live in and the two are blended.
     */
    private static void restoreShape(RopeStrandHolderBehavior holder, RopeJoint joint,
                                     Map<UUID, ServerLevel> where, ServerLevel none, Map<UUID, Shift> cell) {
        RopeShape shape = joint.shape();
        ServerRopeStrand strand = holder.getOwnedStrand();
        Field field = pointsField();
        // Only a strand that is not yet active gets the recorded points written into it.
        if (shape == null || strand == null || field == null || strand.isActive()) {
            return;
        }
        ServerLevel aLevel = where.getOrDefault(joint.subA(), none);
        ServerLevel bLevel = where.getOrDefault(joint.subB(), none);
        // Each anchor is resolved in the container of the level its own sub level landed in.
        ServerSubLevel anchorA = StrandEndpoints.subLevel(SubLevelContainer.getContainer(aLevel), joint.subA());
        ServerSubLevel anchorB = StrandEndpoints.subLevel(SubLevelContainer.getContainer(bLevel), joint.subB());
        if (anchorA == null || anchorB == null) {
            return;
        }
        // viaA and viaB always have the same length, since RopeShape.of fills them from the same
        // point list.
        int n = shape.viaA().size();
        List<Vector3d> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The recorded local offsets are shifted by the same per sub level Shift as the block
            // anchors, then put back into world space with the anchor's current pose.
            Vector3d fromA = anchorA.logicalPose().transformPosition(shiftLocal(cell, joint.subA(), shape.viaA().get(i)), new Vector3d());
            Vector3d fromB = anchorB.logicalPose().transformPosition(shiftLocal(cell, joint.subB(), shape.viaB().get(i)), new Vector3d());
            // Blend weight t = i / (n - 1). The first point comes purely from A, the last purely
            // from B, and for n = 5, i = 2 gives 0.5. With n below 2 the weight is 0, which avoids
            // the 0 / 0 that n = 1 would give.
            points.add(fromA.lerp(fromB, n < 2 ? 0 : i / (double) (n - 1)));
        }
        // The rope's point list is private, so it is filled in place through reflection.
        try {
            @SuppressWarnings("unchecked")
            ObjectList<Vector3d> live = (ObjectList<Vector3d>) field.get(strand);
            live.clear();
            live.addAll(points);
        } catch (IllegalAccessException e) {
            LoconauticsConstants.LOGGER.warn("[teleport] could not put the rope shape back, it stays straight", e);
            return;
        }
        // The recorded extension is applied after the points are in place.
        strand.updateFirstSegmentExtension(shape.extension());
    }

    private static Vector3d shiftLocal(Map<UUID, Shift> cell, UUID sub, Vector3d local) {
        Shift address = cell.get(sub);
        // Copied because Shift.apply changes its argument, and the recorded shape must stay
        // untouched.
        Vector3d out = new Vector3d(local);
        return address == null ? out : address.apply(out);
    }

    @Nullable
    private static Field pointsField() {
        if (pointsField == null) {
            try {
                Field field = RopePhysicsObject.class.getDeclaredField("points");
                field.setAccessible(true);
                pointsField = field;
            } catch (NoSuchFieldException | RuntimeException e) {
                LoconauticsConstants.LOGGER.warn("[teleport] rope points field is not reachable", e);
            }
        }
        return pointsField;
    }

    private static void respawnCable(SteelCableStrand strand, Map<UUID, ServerLevel> where, ServerLevel none,
                                     Map<UUID, Shift> cell) {
        ServerLevel aLevel = where.getOrDefault(strand.subA, none);
        strand.localA = shifted(cell, strand.subA, strand.localA);
        strand.localB = shifted(cell, strand.subB, strand.localB);
        SteelCableStrandManager strands = SteelCableStrandManager.get(aLevel);
        SteelCableRopeManager ropes = SteelCableRopeManager.get(aLevel);
        SubLevelContainer container = SubLevelContainer.getContainer(aLevel);
        if (strands == null || ropes == null) {
            return;
        }
        Vector3d a = StrandEndpoints.worldPoint(aLevel, container, strand.subA, strand.localA);
        Vector3d b = StrandEndpoints.worldPoint(aLevel, container, strand.subB, strand.localB);
        // The cable is only rebuilt when both ends landed in the same level as A.
        boolean sameLevel = where.getOrDefault(strand.subB, none) == aLevel;
        // -1 marks a cable that cannot be rebuilt: an end did not resolve, the ends are in
        // different levels, or they are past maxSpan.
        double length = a == null || b == null || !sameLevel ? -1
                : StrandLength.spawnLength(a, b, strand.type.maxSpan());
        if (length < 0) {
            // An end is missing, the ends landed in different levels, or they are too far apart.
            LoconauticsConstants.LOGGER.warn("[teleport] strand {} does not fit between its ends any more, dropping it", strand.id);
            SteelCableStrandDriver.detach(aLevel, strands, ropes, strand, null);
            return;
        }
        LoconauticsConstants.LOGGER.info("[strandcross] cable {} rebuilt in {} length={}",
                strand.id, aLevel.dimension().location(), length);
        strand.restLength = length;
        // Clears the points so the rope is rebuilt from the new anchors, fully extended.
        strand.points = null;
        strand.extensionGoal = 1;
        strands.touch();
    }

    @Nullable
    private static RopeStrandHolderBehavior holderAt(ServerLevel level, @Nullable SubLevelContainer container,
                                                     @Nullable UUID sub, BlockPos local) {
        BlockEntity be = StrandEndpoints.blockEntity(level, container, sub, local);
        // Returns null for any block entity that is not a SmartBlockEntity, or one without a rope
        // holder behaviour.
        return be instanceof SmartBlockEntity smart ? smart.getBehaviour(RopeStrandHolderBehavior.TYPE) : null;
    }

    private static void drop(ServerLevel level, @Nullable Vector3d at, ItemStack stack) {
        // Nothing is dropped when no position could be resolved.
        if (at != null) {
            Containers.dropItemStack(level, at.x, at.y, at.z, stack);
        }
    }
}
