/*
 * Server side of portal cuts: for each car crossing a portal, sync computes a cut plane for every
 * involved body, applies colliders and broadcasts the cut to clients when it changed. Bodies sent
 * for a car are tracked so that leaving bodies, cars that stop syncing (sweep) and explicit clears
 * broadcast a clear. SENT keeps the last cut per body with its dimension, so sendAll can bring a
 * joining player up to date.
 */
package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.network.packets.train.PortalCutPacket;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class PortalEntry {

    /**
     * Last cut broadcast for a body, with the dimension it was sent in.
     */
    private record Sent(ResourceKey<Level> dim, PortalCut cut) {
    }

    private static final Map<UUID, Sent> SENT = new HashMap<>();

    /**
     * Car sub-level id to the bodies that received a cut in that car's last sync.
     */
    private static final Map<UUID, Set<UUID>> SENT_FOR_CAR = new HashMap<>();

    /**
     * Car sub-level id to the sweep tick of its last sync or renew.
     */
    private static final Map<UUID, Long> RENEWED = new HashMap<>();

    private static long tick;

    private PortalEntry() {
    }

    /**
     * home and standby bodies are cut in the near level against the near point; twin bodies in the
     * far level against the far point with the complementary side hidden.
     */
    public static void sync(
        ServerLevel home,
        UUID carSubId,
        PortalFrame frame,
        Collection<UUID> homeBodies,
        Collection<UUID> standbyBodies,
        ServerLevel far,
        Collection<UUID> twinBodies) {
        Set<UUID> keep = new LinkedHashSet<>(homeBodies);

        keep.addAll(standbyBodies);
        keep.addAll(twinBodies);

        for (UUID stale : new ArrayList<>(
            SENT_FOR_CAR.getOrDefault(
                carSubId,
                Set.of()))) {
            // Bodies cut in the previous sync but absent from all three collections now lose their
            // cut.
            if (!keep.contains(stale)) clearBody(stale);
        }

        Set<UUID> live = new LinkedHashSet<>();

        for (UUID id : homeBodies) {
            put(home, live, id, frame.nearPoint(), frame.inward(), false, true);
        }

        for (UUID id : standbyBodies) {
            // Standby bodies get the same cut, but their colliders are applied from
            // PortalCut.everything(id) instead.
            put(home, live, id, frame.nearPoint(), frame.inward(), false, false);
        }

        // The travel direction carried through the portal, used as the direction for the far-side
        // plane.
        Vec3 exit = frame.dirToFar(frame.inward());

        for (UUID id : twinBodies) {
            put(far, live, id, frame.farPoint(), exit, true, true);
        }

        SENT_FOR_CAR.put(carSubId, live);
        RENEWED.put(carSubId, tick);
    }

    private static void put(
        ServerLevel level,
        Set<UUID> live,
        UUID id,
        Vec3 planePoint,
        Vec3 travelDir,
        boolean complement,
        boolean solid) {
        ServerSubLevel sub = level == null ? null : SubLevelData.resolve(level, id);
        PortalCut cut = sub == null ? null : cutOf(sub, id, planePoint, travelDir, complement);

        if (cut == null) {
            PortalTrace.log(
                "cut missing body={} level={} resolves={}",
                PortalTrace.id(id),
                level == null ? "none" : level.dimension()
                    .location(),
                sub != null);
            clearBody(id);
            return;
        }

        live.add(id);
        Sent previous = SENT.put(id, new Sent(level.dimension(), cut));
        PortalCut was = previous == null ? null : previous.cut();

        // Colliders are applied on every sync; the packet goes out only when the cut differs from
        // the last one sent for this body.
        int hiddenColliders = PortalColliders.apply(level, id, solid ? cut : PortalCut.everything(id));

        if (!cut.equals(was)) {
            PortalTrace.log(
                "cut body={} dim={} axis={} cutoff={} positive={} solid={} hiddenColliders={}",
                PortalTrace.id(id),
                level.dimension()
                    .location(),
                cut.axis(),
                cut.cutoff(),
                cut.positive(),
                solid,
                hiddenColliders);
            PortalCutPacket.broadcast(level, cut);
        }
    }

    public static void sendAll(ServerPlayer player) {
        for (Sent sent : SENT.values()) {
            if (sent.dim()
                .equals(player.level()
                    .dimension())) PortalCutPacket.sendTo(player, sent.cut());
        }
    }

    /**
     * A car not renewed within one sweep is cleared: synced at tick 5, the sweep to tick 6 keeps
     * it (6 - 5 = 1), the sweep to tick 7 clears it.
     */
    public static void sweep() {
        tick++;

        for (Map.Entry<UUID, Long> entry : new ArrayList<>(RENEWED.entrySet())) {
            if (tick - entry.getValue() > 1) clear(entry.getKey());
        }
    }

    public static void clear(UUID carSubId) {
        clear(carSubId, Set.of());
    }

    public static void clear(UUID carSubId, Collection<UUID> kept) {
        RENEWED.remove(carSubId);

        Set<UUID> bodies = SENT_FOR_CAR.remove(carSubId);

        // With no record for the car, the car id itself is cleared as a body unless kept.
        if (bodies == null) {
            if (!kept.contains(carSubId)) clearBody(carSubId);
            return;
        }

        for (UUID id : bodies) {
            if (!kept.contains(id)) clearBody(id);
        }
    }

    public static void renew(UUID carSubId) {
        // Only cars already tracked are renewed; an unknown id is not added.
        if (RENEWED.containsKey(carSubId)) RENEWED.put(carSubId, tick);
    }

    /**
     * Drops all records without clearing colliders or broadcasting clears.
     */
    public static void clearAll() {
        SENT.clear();
        SENT_FOR_CAR.clear();
        RENEWED.clear();
    }

    public static void release(UUID subLevelId) {
        clearBody(subLevelId);
    }

    private static void clearBody(UUID subLevelId) {
        PortalColliders.clear(subLevelId);

        // Colliders are always cleared, but a clear packet goes out only if a cut was recorded for
        // the body.
        if (SENT.remove(subLevelId) != null) {
            PortalTrace.log("cut cleared body={}", PortalTrace.id(subLevelId));
            PortalCutPacket.broadcastClear(subLevelId);
        }
    }

    /**
     * Works in the body's local frame. Example: local direction (-0.9, 0.1, 0.3) gives axis 0 and
     * positive false; a plane point with local x 12.7 gives cutoff 12. The flag is complement XOR
     * positive, so here near bodies get false and twins true.
     */
    private static PortalCut cutOf(
        ServerSubLevel sub,
        UUID subLevelId,
        Vec3 planePoint,
        Vec3 travelDir,
        boolean complement) {
        Pose3dc pose = sub.logicalPose();
        Vector3d localDir = pose.transformNormalInverse(
            new Vector3d(
                travelDir.x,
                travelDir.y,
                travelDir.z),
            new Vector3d());
        int axis = dominantAxis(localDir);

        Vector3d localPlane = pose.transformPositionInverse(
            new Vector3d(
                planePoint.x,
                planePoint.y,
                planePoint.z),
            new Vector3d());
        double along = axis == 0 ? localPlane.x : (axis == 1 ? localPlane.y : localPlane.z);
        boolean positive = (axis == 0 ? localDir.x : (axis == 1 ? localDir.y : localDir.z)) > 0;

        return new PortalCut(subLevelId, axis, (int) Math.floor(along), complement != positive);
    }

    /**
     * Ties go to x, then y: (1, 1, 0) gives 0, (0, 0.5, 0.5) gives 1.
     */
    private static int dominantAxis(Vector3d v) {
        double ax = Math.abs(v.x);
        double ay = Math.abs(v.y);
        double az = Math.abs(v.z);

        if (ax >= ay && ax >= az) return 0;

        return ay >= az ? 1 : 2;
    }
}
