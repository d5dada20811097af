/*
 * Finds the closest rail near a point, searching world track and each intersecting sub-level
 * except the one being left and the moving body itself. probe can try several distances ahead and
 * returns the first position where scan finds anything. scan sizes a search cube, runs scanHost
 * for the world and then each sub-level, and all of them write into one shared Best, so the lowest
 * score across every host wins. scanHost moves the point and directions into the host's local
 * frame, filters track blocks by a segment-range test, angle and offset, and scores survivors by
 * squared distance plus a weighted orientation term. ownGraphTrackAhead is a separate yes/no check
 * for the current graph's track just ahead.
 */
package com.rallarel.loconautics.trainphysics.rail;

import com.rallarel.loconautics.trainphysics.sublevel.SablePlotFrame;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackPropagator;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the nearest rail around a point, in the world and in the sub-levels
 * that overlap it.
 */
public final class SableRailHop {

    private SableRailHop() {
    }

    /** The rail found near a point, and the sub-level hosting it ({@code null} in the world). */
    public record Result(TrackGraph graph, TrackGraphLocation location, ServerSubLevel sub, Vec3 railPoint) {
    }

    // distances ahead of the position that are sampled when sweeping
    private static final double[] PROBE_STEPS = {0.0, 0.75, 1.5, 2.25, 3.0};
    /**
     * A single zero step, so probe tests only the given position when sweeping is off.
     */
    private static final double[] NO_SWEEP = {0.0};
    /**
     * scanHost turns this into an orientation-score cutoff through maxOrientScore: cos(72.5°) is
     * about 0.30, so scores above about 0.70 are rejected.
     */
    static final double HOP_MAX_ANGLE_DEGREES = 72.5;
    /**
     * Lower bound on the half-size of the cube used to find sub-levels; scan grows it to maxOffset
     * + 1 when that is larger, so maxOffset 4 gives radius 5.
     */
    private static final double SEARCH_RADIUS = 3.0;

    /** Weight of the orientation term against the squared distance in a candidate's score. */
    private static final double ORIENT_SCORE_WEIGHT = 0.04;
    /** Hit plus the distance ahead it was found at. */
    public record Probe(Result hit, double step, String detail) {}

    /**
     * Steps run in order and the first hit wins, so a nearer position is chosen even if a farther
     * one would score better. Returns null only when level, position or direction is missing.
     * Otherwise it returns a Probe, with a null hit when nothing was found.
     */
    public static Probe probe(ServerLevel level, TrackGraph fromGraph, ServerSubLevel fromSub, ServerSubLevel selfBody, Vec3 worldPos, Vec3 worldDir, Vec3 worldVert, double maxOffset, boolean sweepAhead) {
        if (level == null || worldPos == null || worldDir == null) return null;
        // fall back to +X for a zero-length direction
        Vec3 dir = worldDir.lengthSqr() > 1e-9 ? worldDir.normalize() : new Vec3(1, 0, 0);
        for (double step : sweepAhead ? PROBE_STEPS : NO_SWEEP) {
            // Uses the normalized direction, so each step is a distance in blocks along the
            // direction of travel.
            Vec3 at = worldPos.add(dir.scale(step));
            Result r = scan(level, fromSub, selfBody, at, worldDir, worldVert, fromGraph, maxOffset);
            if (r != null) return new Probe(r, step, "");
        }
        // Step is reported as 0 when no step produced a hit.
        return new Probe(null, 0, "no rail in range");
    }

    private static final double[] AHEAD_STEPS = {1.0, 2.0, 3.0};

    // whether track of the given graph lies one to three blocks ahead,
    // one block up or down, skipping the block we stand on
    public static boolean ownGraphTrackAhead(ServerLevel level, TrackGraph graph, ServerSubLevel host, Vec3 worldPos, Vec3 worldDir) {
        // A zero-length direction gives false rather than a fallback axis, because there is no
        // meaningful "ahead".
        if (level == null || graph == null || worldPos == null || worldDir == null) return false;
        if (worldDir.lengthSqr() < 1e-9) return false;
        Vec3 dir = worldDir.normalize();
        // Block positions must be in the host's own frame to read its blocks; a null host means
        // world coordinates are used as they are.
        Vec3 localAt = host == null ? worldPos : toLocalPos(host, worldPos);
        Vec3 localDir = host == null ? dir : toLocalDir(host, dir).normalize();
        // The block under the position is excluded, so the track already occupied never counts as
        // ahead.
        BlockPos standingOn = BlockPos.containing(localAt);
        for (double step : AHEAD_STEPS) {
            Vec3 probe = localAt.add(localDir.scale(step));
            // Checks one block up, level, then one block down at each step, which makes up to nine
            // block checks in all.
            for (int dy = 1; dy >= -1; dy--) {
                BlockPos pos = BlockPos.containing(probe).above(dy);
                if (pos.equals(standingOn)) continue;
                if (isOwnGraphTrack(level, graph, pos, localDir)) return true;
            }
        }
        return false;
    }

    /**
     * Picks the track axis nearest the direction to look up the graph location. Track not yet in
     * any graph counts as a match after propagation is requested, unlike scanHost, which skips it.
     */
    private static boolean isOwnGraphTrack(ServerLevel level, TrackGraph graph, BlockPos pos, Vec3 localDir) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ITrackBlock track)) return false;
        Pair<Vec3, Direction.AxisDirection> axis = track.getNearestTrackAxis(level, pos, state, localDir);
        TrackGraphLocation loc = TrackGraphHelper.getGraphLocationAt(level, pos, axis.getSecond(), axis.getFirst());
        if (loc == null || loc.graph == null) {
            // track not in any graph yet: have Create propagate it and count it as ours
            TrackPropagator.onRailAdded(level, pos, state);
            return true;
        }
        return loc.graph == graph;
    }

    /** Best candidate found so far across all hosts. */
    private static final class Best {
        /**
         * Starts at the largest double, so the first accepted candidate always replaces it.
         */
        double score = Double.MAX_VALUE;
        /**
         * Stays null when no candidate passes, which scan turns into a null Result.
         */
        TrackGraphLocation location;
        ServerSubLevel sub;
        Vec3 railPoint;
    }

    private static Result scan(ServerLevel level, ServerSubLevel fromSub, ServerSubLevel selfBody, Vec3 worldPos, Vec3 worldDir, Vec3 worldVert, TrackGraph excludeGraph, double maxOffset) {
        if (level == null || worldPos == null || worldDir == null) return null;
        Vec3 dir = worldDir.lengthSqr() > 1e-9 ? worldDir.normalize() : new Vec3(1, 0, 0);
        // A missing or zero up vector falls back to +Y.
        Vec3 vert = worldVert != null && worldVert.lengthSqr() > 1e-9 ? worldVert.normalize() : new Vec3(0, 1, 0);

        double radius = Math.max(SEARCH_RADIUS, maxOffset + 1.0);
        BoundingBox3d bb = new BoundingBox3d(worldPos.x - radius, worldPos.y - radius, worldPos.z - radius, worldPos.x + radius, worldPos.y + radius, worldPos.z + radius);
        Best best = new Best();
        // The world is scanned first. Because scanHost replaces only on a strictly lower score,
        // the world wins ties, and earlier sub-levels win ties over later ones.
        scanHost(level, null, worldPos, dir, vert, excludeGraph, maxOffset, best);
        // every other sub-level nearby, except the one we come from and our own body
        for (SubLevel sl : Sable.HELPER.getAllIntersecting(level, bb)) {
            if (!(sl instanceof ServerSubLevel ssl)) continue;
            // Removed sub-levels, the host being left and the body itself are never candidates.
            if (ssl.isRemoved() || ssl == fromSub || ssl == selfBody) continue;
            scanHost(level, ssl, worldPos, dir, vert, excludeGraph, maxOffset, best);
        }
        if (best.location == null) return null;
        return new Result(best.location.graph, best.location, best.sub, best.railPoint);
    }

    // orientation score at the largest allowed angle between the direction and the rail
    private static double maxOrientScore() {
        return 1.0 - Math.cos(Math.toRadians(HOP_MAX_ANGLE_DEGREES));
    }

    // scans the track blocks around the point in the host's space (the world when host is null)
    private static void scanHost(ServerLevel level, ServerSubLevel host, Vec3 worldPos, Vec3 worldDir, Vec3 worldVert, TrackGraph excludeGraph, double maxOffset, Best best) {
        Vec3 localPos, localDir, localVert;
        if (host == null) {
            localPos = worldPos;
            localDir = worldDir;
            localVert = worldVert;
        } else {
            localPos = toLocalPos(host, worldPos);
            localDir = toLocalDir(host, worldDir);
            localVert = toLocalDir(host, worldVert);
        }

        double maxOffsetSq = maxOffset * maxOffset;
        // The block range spans floor − 1 to ceil + 1, so x = 10.3 covers 9 to 12 and x = 10.0
        // covers 9 to 11. The y range reaches one block further each way.
        for (int x = Mth.floor(localPos.x) - 1; x <= Mth.ceil(localPos.x) + 1; x++) {
            for (int y = Mth.floor(localPos.y) - 2; y <= Mth.ceil(localPos.y) + 2; y++) {
                for (int z = Mth.floor(localPos.z) - 1; z <= Mth.ceil(localPos.z) + 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof ITrackBlock track)) continue;

                    Pair<Vec3, Direction.AxisDirection> axis = track.getNearestTrackAxis(level, pos, state, new Vec3(localDir.x, localDir.y, localDir.z));
                    Vec3 delta = axis.getFirst();
                    double deltaLen = delta.length();
                    // A zero axis would break the normalization below and the division in the
                    // orientation score.
                    if (deltaLen < 1e-6) continue;

                    TrackGraphLocation loc = TrackGraphHelper.getGraphLocationAt(level, pos, axis.getSecond(), delta);
                    if (loc == null || loc.graph == null) {
                        // track not in any graph yet: have Create propagate it and skip it for now
                        TrackPropagator.onRailAdded(level, pos, state);
                        continue;
                    }
                    // Rail on the excluded graph is never returned, so a hop always lands on a
                    // different graph.
                    if (excludeGraph != null && loc.graph == excludeGraph) continue;

                    Vec3 vertN = track.getUpNormal(level, pos, state).normalize();
                    // The sideways axis lies perpendicular to both the rail and its up normal; it
                    // is used for the half-block lateral check.
                    Vec3 lat = delta.cross(vertN).normalize();
                    Vec3 center = new Vec3(
                            pos.getX() + 0.5,
                            pos.getY() + track.getElevationAtCenter(level, pos, state),
                            pos.getZ() + 0.5);
                    // The start sits half an axis back from the block centre, so projection
                    // fractions 0 to 1 span this block's piece of rail.
                    Vec3 start = center.subtract(delta.scale(0.5));
                    if (!inSegmentRange(start, delta, vertN, lat, localPos, localVert)) continue;
                    // 1 − |cos| of the angle, so both ways along the rail score alike. For
                    // example, 60° gives 0.5 and passes, while 80° gives about 0.83 and is
                    // rejected.
                    double orientScore = 1.0 - Math.abs(localDir.dot(delta) / deltaLen);
                    if (orientScore > maxOrientScore()) continue;
                    // Squared perpendicular distance to the rail's line through the centre; the
                    // line is not clipped to the segment.
                    double distScore = distanceSqLinePoint(center, delta, localPos);
                    if (distScore > maxOffsetSq) continue;

                    // Distance dominates: distScore 0.25 with orientScore 0.5 gives 0.25 + 0.02 =
                    // 0.27.
                    double score = distScore + ORIENT_SCORE_WEIGHT * orientScore;
                    if (score >= best.score) continue;
                    best.score = score;
                    best.location = loc;
                    best.sub = host;
                    // railPoint is always stored in world coordinates, whatever the host.
                    best.railPoint = host == null ? center : toWorldPos(host, center);
                }
            }
        }
    }

    private static Vec3 toLocalPos(ServerSubLevel sub, Vec3 world) {
        return SablePlotFrame.toLocalPos(sub, world);
    }

    private static Vec3 toWorldPos(ServerSubLevel sub, Vec3 local) {
        return SablePlotFrame.toWorldPos(sub, local);
    }

    private static Vec3 toLocalDir(ServerSubLevel sub, Vec3 world) {
        return SablePlotFrame.toLocalDir(sub, world);
    }

    private static boolean inSegmentRange(Vec3 start, Vec3 delta, Vec3 vert, Vec3 lat, Vec3 localPos, Vec3 localVert) {
        return inProjectionRange(start, delta, vert, localPos, localVert) && inLineRange(start, vert, lat, localPos, localVert);
    }

    // the point must sit within a slice above/below the rail and within half a block sideways
    private static boolean inLineRange(Vec3 start, Vec3 vert, Vec3 lat, Vec3 localPos, Vec3 localVert) {
        // Rejects rail whose up normal is more than 60° from the point's up.
        if (vert.dot(localVert) < 0.5D) return false;
        double vDist = projT(start, vert, localPos);
        // The point may be at most 1.5 blocks below the rail start or 0.375 above it, measured
        // along the rail normal.
        if (vDist < -1.5D || vDist > 0.375D) return false;
        double lDist = projT(start, lat, localPos);
        return lDist >= -0.5D && lDist <= 0.5D;
    }

    private static boolean inProjectionRange(Vec3 start, Vec3 delta, Vec3 vert, Vec3 localPos, Vec3 localVert) {
        // Casts a line from the point along its up vector onto the plane through the start with
        // the rail's normal. NaN means the line runs parallel to that plane.
        double t = intersectPlaneLine(localPos, localVert, start, vert);
        if (Double.isNaN(t)) return false;
        Vec3 i = localPos.add(localVert.scale(t));
        double projT = projT(start, delta, i);
        // The hit must land within the segment, allowing 1/32 of its length past either end.
        return projT >= -0.03125 && projT <= 1.03125;
    }

    /**
     * Fraction t at which p projects onto the line start + t·dir; a zero-length dir yields 0.
     */
    private static double projT(Vec3 start, Vec3 dir, Vec3 p) {
        double d2 = dir.lengthSqr();
        if (d2 < 1e-12) return 0.0;
        return p.subtract(start).dot(dir) / d2;
    }

    private static double distanceSqLinePoint(Vec3 center, Vec3 delta, Vec3 p) {
        double t = projT(center, delta, p);
        Vec3 perp = p.subtract(center).subtract(delta.scale(t));
        return perp.lengthSqr();
    }

    /**
     * Returns t along lp + t·ld where the line meets the plane through pp with normal pn.
     */
    private static double intersectPlaneLine(Vec3 lp, Vec3 ld, Vec3 pp, Vec3 pn) {
        double denom = ld.dot(pn);
        if (Math.abs(denom) < 1e-9) return Double.NaN;
        return pp.subtract(lp).dot(pn) / denom;
    }
}
