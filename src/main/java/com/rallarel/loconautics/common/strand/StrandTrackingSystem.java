/*
 * Updates the active ropes of one server level each tick and streams their points to every player
 * in that dimension. neededPlayers advances each rope (trace countdown, pose update, pull trace)
 * and reports players only while some rope is grabbed or still has data to send. sendTrackingData
 * sends one points packet per active rope: a normal packet while the rope needs a sync, then a
 * single packet flagged as stopped, then nothing until it needs a sync again.
 */
package com.rallarel.loconautics.common.strand;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelTrackingPlugin;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Updates active ropes and sends their points to all players in the dimension.
 */
public final class StrandTrackingSystem<R extends AttachedRopePhysicsObject> implements SubLevelTrackingPlugin {
    private final ServerLevel level;
    private final Function<R, StrandKind> kindOf;
    private final Function<Level, RopeManager<R>> ropes;

    public StrandTrackingSystem(ServerLevel level, Function<R, StrandKind> kindOf,
                                Function<Level, RopeManager<R>> ropes) {
        this.level = level;
        this.kindOf = kindOf;
        this.ropes = ropes;
    }

    public Iterable<UUID> neededPlayers() {
        // The manager is looked up on every call and may be null, in which case no players are
        // reported.
        RopeManager<R> m = ropes.apply(level);
        boolean any = false;
        if (m != null) for (R r : m.all()) {
            StrandKnotGrab kg = r.knotGrab();
            // traceTicks counts down only while positive, and a line is logged whenever the new
            // value is a multiple of 10; starting from 25 it logs at 20, 10 and 0.
            if (kg.traceTicks > 0 && --kg.traceTicks % 10 == 0) {
                LoconauticsConstants.TRACE.info("[knotgrab] after release id={} active={} midY={} engaged={}",
                        r.getUUID(), r.isActive(), r.getPoints().get(r.getPoints().size() / 2).y, kg.engaged());
            }
            // Inactive ropes skip the pose update and never make players needed, but their trace
            // countdown still runs.
            if (!r.isActive()) continue;
            r.updatePose();
            RopePullTrace.ends(r, level);
            // Players are needed while any rope is grabbed or still has data to send.
            any |= kg.engaged() || r.needsSync() || !r.isNetworkingStopped();
        }
        if (!any) return List.of();
        // Every player in the level is returned, whatever their distance from the ropes.
        return level.players().stream().map(Entity::getUUID).toList();
    }

    public void sendTrackingData(int interpolationTick) {
        RopeManager<R> m = ropes.apply(level);
        if (m == null) return;

        for (R rope : m.all()) {
            if (!rope.isActive()) continue;
            send(rope, interpolationTick);
        }
    }

    private void send(R rope, int interpolationTick) {
        if (rope.needsSync()) {
            // Clearing the stopped flag ensures one stop packet follows once the rope no longer
            // needs a sync.
            rope.setNetworkingStopped(false);
            PacketDistributor.sendToPlayersInDimension(level,
                    new StrandPointsPacket(kindOf.apply(rope), rope.getUUID(), interpolationTick, false,
                            RopeGeometry.copyPoints(rope.getPoints()),
                            rope.endOf(RopeHandle.AttachmentPoint.START),
                            rope.endOf(RopeHandle.AttachmentPoint.END)));
            rope.justSynced();
        } else if (!rope.isNetworkingStopped()) {
            // One last packet marked as stopped, then nothing until the next sync.
            rope.setNetworkingStopped(true);
            PacketDistributor.sendToPlayersInDimension(level,
                    new StrandPointsPacket(kindOf.apply(rope), rope.getUUID(), interpolationTick, true,
                            RopeGeometry.copyPoints(rope.getPoints()),
                            rope.endOf(RopeHandle.AttachmentPoint.START),
                            rope.endOf(RopeHandle.AttachmentPoint.END)));
        }
    }
}
