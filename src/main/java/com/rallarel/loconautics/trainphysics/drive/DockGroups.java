package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3d;

/**
 * Composite bodies. Welded carriages are grouped under a leader. Followers get their commanded speed mirrored
 * from the leader, and their bogeys folded into the leader's car.
 */
public final class DockGroups {

    private static final int REFRESH_TICKS = 4; // groups are rebuilt once every this many refresh calls

    /** follower sub-level id to leader sub-level id, and the reverse. Replaced wholesale on refresh. */
    private static volatile Map<UUID, UUID> leaderOf = Map.of();
    private static volatile Map<UUID, List<UUID>> followersOf = Map.of();

    /** Which body owns each bogey of a composite group. Cleared on refresh, filled by composite. */
    private static final Map<SableTrain.Bogey, ServerSubLevel> OWNER = Collections.synchronizedMap(new IdentityHashMap<>());

    private static int counter;

    private DockGroups() {}

    public static boolean isFollower(UUID subLevelId) {
        return leaderOf.containsKey(subLevelId);
    }

    public static boolean hasFollowers(UUID subLevelId) {
        List<UUID> followers = followersOf.get(subLevelId);
        return followers != null && !followers.isEmpty();
    }

    public static boolean isFollowerOf(UUID subLevelId, UUID leaderId) {
        return leaderId != null && leaderId.equals(leaderOf.get(subLevelId));
    }

    public static void clear() {
        leaderOf = Map.of();
        followersOf = Map.of();
        OWNER.clear();
    }

    private static boolean eligible(SableTrain train) {
        // only cars with a carriage that are fully on the rail can join a group
        return train.car() != null && train.car().subLevelId() != null
                && train.car().carriage() != null && !train.isGhost()
                && !train.isDerailed() && !train.isPhysics() && !train.hasOffTrackBogey();
    }

    public static void refresh() {
        // Every call increments the counter, so groups are rebuilt on calls 0, 4, 8 and so on,
        // including the very first.
        if (counter++ % REFRESH_TICKS != 0) return;

        Map<UUID, SableTrain> bySub = new HashMap<>();
        for (SableTrain train : SableTrainRegistry.all()) if (eligible(train)) bySub.put(train.car().subLevelId(), train);

        Map<UUID, UUID> leaders = new HashMap<>();
        Map<UUID, List<UUID>> followers = new HashMap<>();
        Set<UUID> done = new HashSet<>();
        for (SableTrain train : bySub.values()) {
            UUID id = train.car().subLevelId();
            // A car already placed in an earlier car's group is not grouped again.
            if (done.contains(id)) continue;
            // The group is this car plus every eligible welded sub-level in the same level.
            Set<UUID> group = new LinkedHashSet<>();
            group.add(id);
            // Welded sub-levels that are ineligible, or in another level, are absent from bySub or
            // filtered here, so they never join.
            for (UUID welded : TrainConsist.weldedSubLevels(train.level(), id)) {
                SableTrain other = bySub.get(welded);
                if (other == null || other.level() != train.level()) continue;
                group.add(welded);
            }
            // A car with no eligible welded partner forms no group.
            if (group.size() < 2) continue;

            done.addAll(group);
            UUID leader = pickLeader(group, bySub);
            List<UUID> rest = new ArrayList<>(group);
            rest.remove(leader);
            followers.put(leader, rest);
            for (UUID follower : rest) leaders.put(follower, leader);
        }

        if (!leaders.equals(leaderOf)) {
            LoconauticsConstants.LOGGER.info("[dock] groups changed, leaders {}, followers {}", followers, leaders);
            // Only followers new in this refresh are reseated. Followers that were already grouped
            // keep their rail cursor.
            for (UUID follower : leaders.keySet()) {
                if (!leaderOf.containsKey(follower)) reseatRails(bySub.get(follower));
            }
        }
        // Both maps are swapped in as whole new maps, so readers never see a half-built grouping.
        // OWNER is emptied so composite refills it from the new groups.
        leaderOf = leaders;
        followersOf = followers;
        OWNER.clear();
    }

    /**
     * Reads the rail cursor of a newly joined follower back from its body.
     */
    private static void reseatRails(SableTrain follower) {
        if (follower == null || follower.car() == null) return;
        ServerSubLevel sub = SubLevelData.resolve(follower.level(), follower.car().subLevelId());
        if (sub == null) return;
        boolean reseated = SableTrainSpawner.reseatOnRail(follower, sub);
        LoconauticsConstants.LOGGER.info("[dockseat] follower {} rail cursor read back from its body, reseated {}",
                follower.car().subLevelId(), reseated);
    }

    /**
     * Keeps the previous leader while all its followers are still in the group. Otherwise picks a powered car
     * first, then the smallest id, so the choice is stable.
     */
    private static UUID pickLeader(Set<UUID> group, Map<UUID, SableTrain> bySub) {
        for (UUID id : group) {
            // Keeps the previous leader when all its previous followers are still in the group, so
            // a growing group does not change leader.
            if (followersOf.containsKey(id) && group.containsAll(followersOf.get(id))) return id;
        }
        UUID best = null;
        for (UUID id : group) {
            if (best == null) { best = id; continue; }
            SableTrain a = bySub.get(id);
            SableTrain b = bySub.get(best);
            boolean win;
            // A powered car beats an unpowered one. Between equals, the smaller UUID wins.
            if (powered(a) != powered(b)) win = powered(a);
            else win = id.compareTo(best) < 0;
            if (win) best = id;
        }
        return best;
    }

    /** Whether the car carries a drive source of its own: the train's powered flag is shared by its whole consist. */
    private static boolean powered(SableTrain train) {
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        return sub != null && DriveSources.resolve(sub) != null;
    }

    /**
     * The car the drivers run on. The car itself when it leads no followers, otherwise the leader with the
     * followers' bogeys folded in.
     */
    public static SableTrain.Car composite(ServerSubLevel leaderSub, SableTrain leader, SableTrain.Car car) {
        List<UUID> followers = followersOf.get(car.subLevelId());
        if (followers == null || followers.isEmpty()) return car;

        List<SableTrain.Bogey> all = new ArrayList<>(car.bogeys());
        for (SableTrain.Bogey bogey : car.bogeys()) OWNER.put(bogey, leaderSub);
        for (UUID followerId : followers) {
            SableTrain follower = SableTrainRegistry.bySubLevel(followerId);
            ServerSubLevel followerSub = follower == null || follower.car() == null
                    ? null : SubLevelData.resolve(leaderSub.getLevel(), followerId);
            if (followerSub == null) continue;
            // The speed is copied on every composite call, so followers track the leader each
            // time.
            follower.setSpeed(leader.speed()); // followers mirror the leader's speed
            for (SableTrain.Bogey bogey : follower.car().bogeys()) {
                OWNER.put(bogey, followerSub);
                all.add(bogey);
            }
        }
        // When no follower resolved, or none had bogeys, the original car is returned unchanged.
        if (all.size() == car.bogeys().size()) return car; // no usable follower resolved

        // Order the bogeys end to end along the leader's body axis.
        Vector3d axis = worldAxis(leaderSub, car);
        if (!axis.isFinite()) {
            LoconauticsConstants.LOGGER.warn("[dock] leader {} has a non finite body axis, group skipped", car.subLevelId());
            return car;
        }
        // Each bogey is projected onto the leader axis through its own owning body, so bogeys from
        // different bodies sort end to end.
        Comparator<SableTrain.Bogey> alongBody = Comparator.comparingDouble(b -> worldOf(leaderSub, b).dot(axis));
        all.sort(alongBody);

        // Keep the leader's lead and trail bounds.
        return new SableTrain.Car(car.subLevelId(), car.carriage(), all, car.localLead(), car.localTrail());
    }

    /**
     * World space direction the bogeys are ordered along: the carriage's reference forward, or +Z when it is
     * missing or zero, turned into world space by the leader's body.
     */
    private static Vector3d worldAxis(ServerSubLevel leaderSub, SableTrain.Car car) {
        Vector3d ref = car.carriage().referenceForward();
        if (ref == null || ref.lengthSquared() < 1e-9) ref = new Vector3d(0, 0, 1);
        return SubLevelData.directionOf(leaderSub, ref).normalize();
    }

    /** World position of a bogey through its owning body, or through the fallback body when it has none. */
    private static Vector3d worldOf(ServerSubLevel fallback, SableTrain.Bogey bogey) {
        ServerSubLevel sub = OWNER.get(bogey);
        return SubLevelData.worldOfOffset(sub != null && !sub.isRemoved() ? sub : fallback, bogey.localPos());
    }

    public static ServerSubLevel ownerOf(SableTrain.Bogey bogey, ServerSubLevel fallback) {
        ServerSubLevel owner = OWNER.get(bogey);
        return owner != null && !owner.isRemoved() ? owner : fallback;
    }

    public static boolean grouped(SableTrain.Car car) {
        for (SableTrain.Bogey bogey : car.bogeys()) if (OWNER.containsKey(bogey)) return true;
        return false;
    }

    /**
     * Distance between two bogeys. Across two different owning bodies it is measured in world space, otherwise
     * it is the local distance.
     */
    public static double rigidGap(SableTrain.Bogey a, SableTrain.Bogey b) {
        ServerSubLevel ownerA = OWNER.get(a);
        ServerSubLevel ownerB = OWNER.get(b);
        // Bogeys on different bodies are compared in world space. When both are on the same body
        // or either owner is unknown, local distance is used.
        if (ownerA != null && ownerB != null && ownerA != ownerB) {
            return worldOf(ownerA, a).distance(worldOf(ownerB, b));
        }
        return Math.sqrt(a.localPos().distSqr(b.localPos()));
    }

    /**
     * Anchor point of a grouped car: the midpoint of the first and last bogeys of its chain, both projected
     * into the leader's local frame. Null for an ungrouped car or an empty chain.
     */
    public static Vector3d anchorLocal(ServerSubLevel leaderSub, SableTrain.Car car) {
        // OWNER entries exist only after composite has run since the last refresh.
        if (!grouped(car)) return null;
        List<SableTrain.Bogey> chain = car.chain();
        if (chain.isEmpty()) return null;
        Vector3d a = SubLevelData.localOf(leaderSub, worldOf(leaderSub, chain.get(0)));
        Vector3d b = SubLevelData.localOf(leaderSub, worldOf(leaderSub, chain.get(chain.size() - 1)));
        // Midpoint of the two chain ends. For example, ends at local z -3 and z 5 give an anchor
        // at z 1.
        return a.add(b).mul(0.5);
    }
}
