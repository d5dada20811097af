/*
 * Turns TrackAhead report pieces (end, curve, slope change, track change) into insertion-ordered
 * maps for Lua, each keyed with the same field names and each returning null for a null input.
 * Position and sub-level fields are added only when their values exist, and typeOf labels a host
 * as world or sublevel.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.trainphysics.rail.TrackAhead;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Shared Lua-table serialisers for TrackAhead reports, keeping the field names in one place.
 */
final class CcTrackAhead {
    private CcTrackAhead() {
    }

    /** Reads an optional look range in blocks, defaulting to 256; it must lie between 1 and 1024. */
    static double range(IArguments args, int index) throws LuaException {
        // An omitted argument takes TrackAhead.DEFAULT_RANGE; the bounds check is inclusive, so
        // exactly 1 and exactly MAX_RANGE are accepted.
        double range = args.optDouble(index).orElse(TrackAhead.DEFAULT_RANGE);
        if (range < 1.0 || range > TrackAhead.MAX_RANGE) {
            throw new LuaException("range must be between 1 and 1024 blocks");
        }
        return range;
    }

    /** A contact lies on the world track or on a sub-level's track. */
    static String typeOf(UUID host) {
        // A null host means the contact is on world track; any non-null id is a sub-level.
        return host == null ? "world" : "sublevel";
    }

    /** A terminal converted to a Lua table; null when there is no report or no end. */
    static Map<String, Object> end(TrackAhead.Report report) {
        // A missing report and a report with no end both yield null.
        TrackAhead.End end = report == null ? null : report.end();
        if (end == null) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("distance", end.distance());
        position(entry, end.world());
        entry.put("type", typeOf(end.host()));
        host(entry, end.host());
        return entry;
    }

    static Map<String, Object> curve(TrackAhead.Curve curve) {
        if (curve == null) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("distance", curve.distance());
        entry.put("length", curve.length());
        entry.put("angle", curve.degrees());
        // Negative angles are reported as left; zero and positive ones as right.
        entry.put("direction", curve.degrees() < 0 ? "left" : "right");
        entry.put("radius", curve.radius());
        entry.put("type", typeOf(curve.host()));
        return entry;
    }

    static Map<String, Object> slopeChange(TrackAhead.SlopeChange change) {
        if (change == null) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("distance", change.distance());
        entry.put("from", change.from());
        entry.put("to", change.to());
        return entry;
    }

    static Map<String, Object> change(TrackAhead.TrackChange change) {
        if (change == null) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("distance", change.distance());
        entry.put("from", typeOf(change.from()));
        entry.put("to", typeOf(change.to()));
        entry.put("joined", change.joined());
        entry.put("gap", change.gap());
        // x, y and z are written only when the world position is known.
        position(entry, change.world());
        // The subLevelId comes from the destination side of the change, and is omitted when that
        // side is world track.
        host(entry, change.to());
        return entry;
    }

    /** Null-safe read of the shared "distance" field. */
    static Double distance(Map<String, Object> entry) {
        // Gives null both for a null entry and for an entry without a distance key.
        return entry == null ? null : (Double) entry.get("distance");
    }

    private static void position(Map<String, Object> entry, Vec3 world) {
        if (world != null) {
            entry.put("x", world.x);
            entry.put("y", world.y);
            entry.put("z", world.z);
        }
    }

    private static void host(Map<String, Object> entry, UUID host) {
        if (host != null) {
            entry.put("subLevelId", host.toString());
        }
    }
}
