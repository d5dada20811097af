package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.strand.StrandEndpoints;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRope;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Drives each screw-link strand on the server: keeps its rope in the physics world, lets a free
 * end dangle as a hook, and couples it when the hook swings close to another strand's head block.
 */
@EventBusSubscriber(modid = "loconautics")
public final class ScrewLinkStrandDriver {
    /** How close the hook must swing to a block's anchor to couple, in blocks. */
    private static final double COUPLE_RADIUS = 0.75;

    private ScrewLinkStrandDriver() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(server);
        for (ServerLevel level : server.getAllLevels()) {
            ScrewLinkRopeManager ropes = ScrewLinkRopeManager.get(level);
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (ropes == null || system == null || container == null)
                continue;
            // Iterate over a copy, because driveStrand can call remove, which deletes strands from
            // the manager mid-loop.
            for (ScrewLinkStrand strand : List.copyOf(strands.all())) {
                if (!StrandEndpoints.drivenBy(level, strand.subA, strand.subB))
                    continue;
                driveStrand(level, container, system, strands, ropes, strand);
            }
        }
    }

    private static void driveStrand(ServerLevel level, @Nullable SubLevelContainer container,
                                    SubLevelPhysicsSystem system, ScrewLinkStrandManager strands,
                                    ScrewLinkRopeManager ropes, ScrewLinkStrand strand) {
        // Only drive a strand whose head position is loaded.
        if (!StrandEndpoints.isLoaded(level, container, strand.subA, strand.localA))
            return;
        // The head block is the rope's source of truth: once it is gone, the strand is retired.
        if (!(StrandEndpoints.blockEntity(level, container, strand.subA, strand.localA) instanceof ScrewLinkBlockEntity head)) {
            // Retires everything together: the rope and its active hook leave physics, the strand
            // is deleted, and players in this dimension are told.
            remove(level, strands, ropes, strand);
            return;
        }

        // Rebuild the rope if none exists for this strand yet.
        ScrewLinkRope rope = ropes.get(strand.id);
        if (rope == null) {
            // Saved points are reused when there are at least two; otherwise a fresh rope hangs
            // below the head.
            rope = create(level, container, strand);
            if (rope == null)
                return; // head's anchor unavailable this tick - retry next tick
            ropes.add(rope);
        }

        // An inactive rope drops its hook and joins the physics world once its attachments are
        // loaded and the ticket manager would keep it loaded.
        if (!rope.isActive()) {
            // An inactive rope must not keep a hook. syncEnd creates a new one at the rope's end
            // once the rope is active.
            dropHook(system, rope);
            if (rope.areAttachmentsLoaded(level) && system.getTicketManager().wouldBeLoaded(level, rope))
                system.addObject(rope);
            // Pose and points are only read from an active rope, so this strand waits for a later
            // tick.
            return;
        }

        syncEnd(system, strand, rope);
        rope.updatePose();
        // A new list, so later changes to the rope's list leave the strand's saved list alone. The
        // Vector3d elements are the same objects.
        strand.points = new ArrayList<>(rope.getPoints());
        strands.touch();

        // Couple only a loose hook that nobody is holding.
        if (rope.getHook() != null && !rope.getHook().isGrabbed())
            tryCouple(level, container, strands, strand, rope);
    }

    /** Coupled ⇒ attached to the second block. Otherwise a free hook rides the rope's end. */
    private static void syncEnd(SubLevelPhysicsSystem system, ScrewLinkStrand strand, ScrewLinkRope rope) {
        // This runs on every tick while coupled. coupleTo resets the rope's applied flag each
        // time, so the END attachment is reapplied on every physics tick.
        if (strand.isCoupled()) {
            dropHook(system, rope);
            rope.coupleTo(strand.subB, strand.localB);
        } else if (rope.getHook() == null) {
            // The block attachment is removed before the hook takes over. The new hook starts at
            // the rope's last point.
            rope.decouple();
            List<Vector3d> points = rope.getPoints();
            ScrewLinkHook hook = new ScrewLinkHook(points.get(points.size() - 1));
            rope.setHook(hook);
            system.addObject(hook);
        }
    }

    /**
     * Grabs are cleared and the END is pinned where it is. The hook only leaves physics if it is
     * still active.
     */
    private static void dropHook(SubLevelPhysicsSystem system, ScrewLinkRope rope) {
        ScrewLinkHook hook = rope.getHook();
        if (hook == null)
            return;
        hook.clearGrabs();
        rope.releaseHook();
        if (hook.isActive())
            system.removeObject(hook);
    }

    private static void tryCouple(ServerLevel level, @Nullable SubLevelContainer container,
                                  ScrewLinkStrandManager strands, ScrewLinkStrand strand, ScrewLinkRope rope) {
        ScrewLinkHook hook = rope.getHook();
        if (hook == null)
            return;
        Vector3d hookAt = hook.getGrabCenter();
        // The first other strand whose head lies within COUPLE_RADIUS wins. Distances are compared
        // squared: 0.75 * 0.75 = 0.5625. Heads whose position can't be resolved are skipped.
        for (ScrewLinkStrand other : strands.all()) {
            if (other == strand)
                continue;
            Vector3d anchor = StrandEndpoints.worldPoint(level, container, other.subA, other.localA);
            if (anchor == null || anchor.distanceSquared(hookAt) > COUPLE_RADIUS * COUPLE_RADIUS)
                continue;
            // Only the strand's fields change here. syncEnd moves the rope onto the block on a
            // later tick.
            strand.subB = other.subA;
            strand.localB = other.localA;
            strands.touch();
            return;
        }
    }

    /** Rebuild a rope for a head block that is loaded but has no rope this session. */
    @Nullable
    private static ScrewLinkRope create(ServerLevel level, @Nullable SubLevelContainer container,
                                        ScrewLinkStrand strand) {
        // A single saved point can't form a rope, so fewer than two points falls back to hanging
        // straight down.
        if (strand.points != null && strand.points.size() >= 2) {
            return ScrewLinkRope.restore(strand.id, 2.0, strand.subA, strand.localA,
                    strand.points);
        }
        // No saved points: hang the link straight down from the block.
        Vector3d anchor = StrandEndpoints.worldPoint(level, container, strand.subA, strand.localA);
        if (anchor == null)
            return null;
        // Two blocks straight down, matching the 2.0 rest segment: an anchor at (10, 64, 10) hangs
        // to (10, 62, 10).
        Vector3d hangsAt = new Vector3d(anchor).sub(0, 2.0, 0);
        return ScrewLinkRope.build(strand.id, 2.0, strand.subA, strand.localA, anchor,
                hangsAt);
    }

    private static void remove(ServerLevel level, ScrewLinkStrandManager strands, ScrewLinkRopeManager ropes,
                               ScrewLinkStrand strand) {
        ropes.remove(SubLevelPhysicsSystem.get(level), strand.id);
        strands.remove(strand.id);
        PacketDistributor.sendToPlayersInDimension(level,
                StrandPointsPacket.removal(StrandKind.SCREW_LINK, strand.id));
    }
}
