package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.RemovedSubLevels;
import com.rallarel.loconautics.common.strand.RopeGeometry;
import com.rallarel.loconautics.common.strand.StrandEndpoints;
import com.rallarel.loconautics.common.strand.StrandSnap;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRope;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Server loop keeping strands alive. Ropes are built or restored once both
 * ends are loaded, snapped when an end disappears, and an end-A winch spools
 * the rope's first segment.
 */
@EventBusSubscriber(modid = "loconautics")
public final class SteelCableStrandDriver {
    private SteelCableStrandDriver() {}

    /**
     * What an endpoint's current state means for its strand. NOT_LOADED is the
     * dangerous one: the side is just unloaded, real and reachable the moment
     * it loads - tearing down on it would destroy a perfectly good strand.
     */
    private enum EndpointState { OK, NOT_LOADED, GONE }

    /**
     * Every strand is offered to every level, but only the level that StrandEndpoints.drivenBy
     * picks drives it. Levels missing a rope manager, physics system or container are skipped.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        var strands = SteelCableStrandManager.get(server);
        for (ServerLevel level : server.getAllLevels()) {
            var ropes = SteelCableRopeManager.get(level);
            var system = SubLevelPhysicsSystem.get(level);
            var container = SubLevelContainer.getContainer(level);
            if (ropes == null || system == null || container == null) continue;
            // Iterates a copy because driving a strand can remove it from the manager through snap
            // or detach.
            for (SteelCableStrand strand : List.copyOf(strands.all())) {
                if (StrandEndpoints.drivenBy(level, strand.subA, strand.subB, strand.dimension)) {
                    driveStrand(level, container, system, strands, ropes, strand);
                }
            }
        }
    }

    private static void driveStrand(ServerLevel level,
                                    @Nullable SubLevelContainer container,
                                    SubLevelPhysicsSystem system,
                                    SteelCableStrandManager strands,
                                    SteelCableRopeManager ropes, SteelCableStrand strand) {
        EndpointState stateA = resolveEndpoint(level, container, strand.subA, strand.localA, strand);
        EndpointState stateB = resolveEndpoint(level, container, strand.subB, strand.localB, strand);
        // GONE is checked before NOT_LOADED, so a strand with one vanished end snaps even while
        // its other end is unloaded.
        if (stateA == EndpointState.GONE || stateB == EndpointState.GONE) {
            Vector3d point = snapPoint(level, container, strand, stateA == EndpointState.GONE);
            // With no point to snap at, detach without a player drops the stack at whichever end
            // still resolves, or drops nothing.
            if (point == null) detach(level, strands, ropes, strand, null);
            else snap(level, strands, ropes, strand, point);
            return;
        }
        if (stateA == EndpointState.NOT_LOADED || stateB == EndpointState.NOT_LOADED) return;

        SteelCableRope rope = ropes.get(strand.id);
        if (rope == null) {
            // Restoring needs at least two saved points; otherwise a fresh rope is built straight
            // between the two live ends.
            if (strand.points != null && strand.points.size() >= 2) {
                rope = SteelCableRope.restore(strand.id, strand.type, strand.restLength,
                        strand.subA, strand.localA, strand.subB, strand.localB,
                        strand.points, strand.extensionGoal);
            } else {
                Vector3d a = StrandEndpoints.worldPoint(level, container, strand.subA, strand.localA);
                Vector3d b = StrandEndpoints.worldPoint(level, container, strand.subB, strand.localB);
                // If either end has no world point yet, the strand is retried next tick.
                if (a == null || b == null) return;
                rope = SteelCableRope.build(strand.id, strand.type, strand.restLength,
                        strand.subA, strand.localA, a, strand.subB, strand.localB, b);
            }
            ropes.add(rope);
        }
        // Only hand the rope to the physics system once its attachments are loaded
        // and the system's ticket manager would place it.
        if (!rope.isActive() && rope.areAttachmentsLoaded(level)
                && system.getTicketManager().wouldBeLoaded(level, rope)) {
            system.addObject(rope);
        }
        // Until the physics system holds the rope, nothing below runs and the saved points and
        // extension keep their last values.
        if (!rope.isActive()) return;

        rope.updatePose();
        driveWinch(level, container, strand, rope);
        // When tickSnap fires but no break point resolves, the rope lives on and its path is saved
        // as usual.
        if (rope.tickSnap()) {
            Vector3d at = breakPoint(level, container, strand);
            if (at != null) {
                snap(level, strands, ropes, strand, at);
                return;
            }
        }
        // The path and extension are saved every active tick, so a later restore resumes from
        // them.
        strand.points = RopeGeometry.copyPoints(rope.getPoints());
        strand.extensionGoal = rope.getExtension();
        strands.touch();
    }

    /** Keeps the rope's first segment in step with the end-A winch's spooling. */
    private static void driveWinch(ServerLevel level,
                                   @Nullable SubLevelContainer container,
                                   SteelCableStrand strand, SteelCableRope rope) {
        BlockEntity blockEntity = StrandEndpoints.blockEntity(level, container, strand.subA, strand.localA);
        if (!(blockEntity instanceof RopeWinchBlockEntity winch)) return;
        // The extension is the fraction of the first segment played out. Whole units beyond 0..1
        // turn into points added at or removed from the A end.
        float speed = winch.getMovementSpeed();
        // A taut rope can only pay out. Beyond max(maxSpan, restLength) it can only reel in.
        if (rope.isTaut()) speed = Math.max(0, speed);
        if (rope.getCurrentExtension() > Math.max(strand.type.maxSpan(), strand.restLength)) {
            speed = Math.min(0, speed);
        }
        double extension = rope.getExtension() + speed;
        // Two points means a single segment, which never shrinks below 0.1.
        if (extension < 0.1 && rope.getPoints().size() == 2) {
            extension = 0.1;
        } else {
            // Each whole unit below zero removes one point. For example, 0.3 with speed -1.5 gives
            // -1.2: one removal gives -0.2, a second gives 0.8.
            while (extension < 0) {
                rope.removeFirstPoint();
                extension++;
                if (extension < 0.1 && rope.getPoints().size() == 2) {
                    extension = 0.1;
                    break;
                }
            }
            // Each whole unit above one adds a point at the anchor, so 0.8 + 0.5 = 1.3 adds one
            // point and leaves 0.3. If the anchor doesn't resolve, the loop stops with the
            // extension still above 1.
            while (extension > 1) {
                Vector3d anchorPoint = StrandEndpoints.worldPoint(level, container, strand.subA, strand.localA);
                if (anchorPoint == null) break;
                rope.addPoint(anchorPoint);
                extension--;
            }
            // Final clamp for a rope left with one segment or fewer.
            if (extension < 0.1 && rope.getPoints().size() <= 2) extension = 0.1;
        }
        rope.updateFirstSegmentExtension(extension);
    }

    private static EndpointState resolveEndpoint(ServerLevel level,
                                                 @Nullable SubLevelContainer container,
                                                 @Nullable UUID subId, BlockPos local,
                                                 SteelCableStrand strand) {
        // A dismantled assembly never comes back as the same id: ends on it are gone
        // for good even if Sable still considers the sub-level loaded this tick.
        if (RemovedSubLevels.contains(subId)) return EndpointState.GONE;
        // Load is checked before the holder, so an unloaded end is never mistaken for a missing
        // one. A loaded end counts as GONE unless its holder still lists this strand id.
        if (!StrandEndpoints.isLoaded(level, container, subId, local)) return EndpointState.NOT_LOADED;
        BlockEntity blockEntity = StrandEndpoints.blockEntity(level, container, subId, local);
        return blockEntity instanceof SteelCableHolder holder && holder.holdsStrand(strand.id)
                ? EndpointState.OK : EndpointState.GONE;
    }

    /**
     * Removes a strand and hands one stack of the cable back: to the given
     * player, or dropped at a point on the rope.
     */
    public static void detach(ServerLevel level,
                              SteelCableStrandManager strands,
                              SteelCableRopeManager ropes, SteelCableStrand strand,
                              @Nullable ServerPlayer player) {
        // The cable is handed out before release, while the strand's points and ends still locate
        // a drop point.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (player != null) giveItem(player, strand);
        else dropItem(level, container, strand);
        release(level, container, strands, ropes, strand);
    }

    /**
     * Snaps a strand: removes it and pops a single stack of cable at a point on
     * the rope. Unlike {@link #detach}, the cable is not given back to a player —
     * stretching a rope too far destroys it, and what remains is just loose cable.
     */
    public static void snap(ServerLevel level,
                            SteelCableStrandManager strands, SteelCableRopeManager ropes,
                            SteelCableStrand strand, Vector3d at) {
        // The path is copied before release, so StrandSnap receives it as it stood at teardown.
        List<Vector3d> points = strand.points == null ? null : List.copyOf(strand.points);
        release(level, SubLevelContainer.getContainer(level), strands, ropes, strand);
        StrandSnap.snap(level, itemFor(strand), points, at);
    }

    /** Common teardown: kills the rope and clears the strand from both endpoints. */
    private static void release(ServerLevel level, @Nullable SubLevelContainer container,
                                SteelCableStrandManager strands,
                                SteelCableRopeManager ropes, SteelCableStrand strand) {
        // The rope is removed from physics and the manager, clients are told, and then both
        // holders are cleared.
        ropes.remove(SubLevelPhysicsSystem.get(level), strand.id);
        strands.remove(strand.id);
        // Tell clients in this dimension to drop the strand.
        PacketDistributor.sendToPlayersInDimension(level,
                StrandPointsPacket.removal(strand.type.kind(), strand.id));

        // Clear the strand from both holders.
        detachHolder(level, container, strand.subA, strand.localA, strand.id);
        detachHolder(level, container, strand.subB, strand.localB, strand.id);
    }

    /**
     * Where a strand with a vanished end snaps: the saved path's end on that
     * side, else the live point of that end.
     */
    @Nullable
    private static Vector3d snapPoint(ServerLevel level,
                                      @Nullable SubLevelContainer container,
                                      SteelCableStrand strand, boolean endAGone) {
        // Takes the saved path's end on the gone side: end A when endAGone, else end B.
        Vector3d end = StrandSnap.endOf(strand.points, endAGone);
        if (end != null) return end;
        return endAGone
                ? StrandEndpoints.worldPoint(level, container, strand.subA, strand.localA)
                : StrandEndpoints.worldPoint(level, container, strand.subB, strand.localB);
    }

    /** The cable item for a strand's line type - hose for fluid, steel cable otherwise. */
    private static ItemStack itemFor(SteelCableStrand strand) {
        return new ItemStack(strand.type.carriesFluid()
                ? (ItemLike) LoconauticsRegistries.HOSE.get() : (ItemLike) LoconauticsRegistries.STEEL_CABLE.get());
    }

    private static void giveItem(ServerPlayer player, SteelCableStrand strand) {
        ItemStack stack = itemFor(strand);
        // With a full inventory the stack is dropped at the player instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static void dropItem(ServerLevel level,
                                 @Nullable SubLevelContainer container,
                                 SteelCableStrand strand) {
        Vector3d dropAt = breakPoint(level, container, strand);
        if (dropAt == null) return;
        Block.popResource(level, BlockPos.containing(dropAt.x, dropAt.y, dropAt.z), itemFor(strand));
    }

    /**
     * The world-space point to break a torn strand at: mid-rope when the rope
     * has points, otherwise whichever end resolves first.
     */
    @Nullable
    private static Vector3d breakPoint(ServerLevel level,
                                       @Nullable SubLevelContainer container, SteelCableStrand strand) {
        List<Vector3d> points = strand.points;
        // Index size/2 gives the middle point, or the upper middle for even sizes: 5 points give
        // index 2, and 4 points also give index 2.
        if (points != null && !points.isEmpty()) return points.get(points.size() / 2);
        Vector3d aPoint = StrandEndpoints.worldPoint(level, container, strand.subA, strand.localA);
        if (aPoint != null) return aPoint;
        return StrandEndpoints.worldPoint(level, container, strand.subB, strand.localB);
    }

    private static void detachHolder(ServerLevel level,
                                     @Nullable SubLevelContainer container,
                                     @Nullable UUID subId, BlockPos local, UUID strandId) {
        // Ends whose block entity is not a holder are left alone.
        BlockEntity blockEntity = StrandEndpoints.blockEntity(level, container, subId, local);
        if (blockEntity instanceof SteelCableHolder holder) {
            holder.onStrandDetached(strandId);
        }
    }

    /**
     * Breaks a strand: a short "chain break" and falling cable at each point
     * along the rope, plus the normal cleanup. A player break returns the cable
     * into their inventory; anything else drops a single stack on the rope.
     */
    public static void breakStrand(ServerLevel level,
                                   SteelCableStrandManager strands, SteelCableRopeManager ropes,
                                   SteelCableStrand strand, @Nullable ServerPlayer player) {
        List<Vector3d> points = strand.points;
        // Without a saved path there are no sounds or particles, but the strand is still detached.
        if (points != null) {
            ItemParticleOption particle = new ItemParticleOption(ParticleTypes.ITEM, itemFor(strand));
            for (Vector3d p : points) {
                level.playSound(null, p.x, p.y, p.z, SoundEvents.CHAIN_BREAK,
                        SoundSource.BLOCKS, 0.5f, 1.0f);
                // Ten item particles per point, spread 0.1 on each axis, with speed 0.1.
                level.sendParticles(particle, p.x, p.y, p.z, 10, 0.1, 0.1, 0.1, 0.1);
            }
        }
        detach(level, strands, ropes, strand, player);
    }
}
