/*
 * Client-side cache of the train state the server syncs, held in three static maps: body markers
 * and body leans keyed by sub-level id, and station views keyed by block position. Packet handlers
 * write through put, remove, putLean and setStationParked, and the other methods only read. remove
 * drops a body's marker and lean together, while station entries are only ever replaced and never
 * removed by the methods here. Every getter answers with a fixed default (null, false, 0, "", an
 * empty array or Float.MAX_VALUE) when nothing is stored, so callers need no null checks of their
 * own.
 */
package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.network.packets.train.StationParkedSyncPacket;
import com.rallarel.loconautics.network.packets.train.SuspensionLeanPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.joml.Quaternionf;

/**
 * The client's copy of the Sable trains: one marker per train body, filled by
 * {@link SableTrainSyncPacket}, the lean of each body from {@link SuspensionLeanPacket}, and what
 * each station shows of its parked or arriving train from {@link StationParkedSyncPacket}.
 *
 * <p>Read from the render thread as well as the client tick, so every map is concurrent.
 */
public final class SableTrainClientRegistry {

    /**
     * A train body's last synced state. Bogey keys are positions relative to the body's plot
     * centre. An empty {@code workingBogeys} means no bogey of the body is on the rails.
     */
    public record TrainMarker(UUID trainId, double speed, double wheelDrive, boolean derailed,
                              boolean brakeHard, Map<BlockPos, Float> drivenBogeys,
                              Set<BlockPos> workingBogeys, Set<BlockPos> slippingBogeys) {
    }

    /** A station's view of its train; {@code approach} is {@link Float#MAX_VALUE} when unknown. */
    private record StationView(boolean parked, String name, int[] carriages, int mapColorIndex,
                               String iconType, float approach) {
    }

    /**
     * Keyed by the body's sub-level id, not by the train id; several bodies may carry the same
     * trainId, which is why isTrainId has to scan the values.
     */
    private static final Map<UUID, TrainMarker> MARKERS = new ConcurrentHashMap<>();
    /**
     * Holds private copies made in putLean, keyed by the same sub-level ids as the markers.
     */
    private static final Map<UUID, Quaternionf> LEANS = new ConcurrentHashMap<>();
    /**
     * Keys are stored as immutable positions, so a later lookup with any equal BlockPos, mutable
     * or not, still finds the entry.
     */
    private static final Map<BlockPos, StationView> STATIONS = new ConcurrentHashMap<>();

    private SableTrainClientRegistry() {
    }

    /** Stores the marker of a train body, replacing the previous one. */
    public static void put(UUID subLevelId, TrainMarker marker) {
        MARKERS.put(subLevelId, marker);
    }

    /** Forgets a body that is no longer a train. */
    public static void remove(UUID subLevelId) {
        // Both maps are cleared, so a body that later becomes a train again starts without an old
        // lean.
        MARKERS.remove(subLevelId);
        LEANS.remove(subLevelId);
    }

    /** The body's marker, or null when the body is not a known train. */
    public static TrainMarker get(UUID subLevelId) {
        // ConcurrentHashMap rejects null keys, so without this guard a caller with no body id
        // would get a NullPointerException instead of null.
        return subLevelId == null ? null : MARKERS.get(subLevelId);
    }

    public static boolean isTrain(UUID subLevelId) {
        // Same null guard as get, for the same ConcurrentHashMap reason.
        return subLevelId != null && MARKERS.containsKey(subLevelId);
    }

    /** Whether any known body belongs to the train with this id. */
    public static boolean isTrainId(UUID trainId) {
        if (trainId == null) return false;
        // A linear pass over every known body, so the cost grows with the number of synced bodies.
        for (TrainMarker marker : MARKERS.values()) {
            if (trainId.equals(marker.trainId())) return true;
        }
        return false;
    }

    /** The id of the train the body belongs to, or null. */
    public static UUID trainIdOf(UUID subLevelId) {
        TrainMarker marker = get(subLevelId);
        return marker == null ? null : marker.trainId();
    }

    public static void putLean(UUID subLevelId, Quaternionf lean) {
        // Copied, so the caller can keep reusing and mutating its own quaternion without changing
        // the stored lean.
        LEANS.put(subLevelId, new Quaternionf(lean));
    }

    public static void setStationParked(BlockPos pos, boolean parked, String name, List<Integer> carriages,
                                        int mapColorIndex, String iconType, float approach) {
        // The boxed list is unboxed into a plain array; carriages must not be null, and a null
        // element would throw on unboxing.
        int[] spans = new int[carriages.size()];
        for (int i = 0; i < spans.length; i++) spans[i] = carriages.get(i);
        // A null name or icon is stored as "", which is why stationTrainName and stationIconType
        // never return null.
        STATIONS.put(pos.immutable(), new StationView(parked, name == null ? "" : name, spans,
                mapColorIndex, iconType == null ? "" : iconType, approach));
    }

    public static boolean isStationParked(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        return view != null && view.parked();
    }

    /** Whether a train is parked at the station or measured on its way in. */
    public static boolean stationHasTrain(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        // Float.MAX_VALUE marks an unknown approach, so any smaller value, for example 120f,
        // counts as a train on its way in.
        return view != null && (view.parked() || view.approach() < Float.MAX_VALUE);
    }

    /** The arriving train's distance; 0 once parked, {@link Float#MAX_VALUE} when unknown. */
    public static float stationApproach(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        return view == null ? Float.MAX_VALUE : view.approach();
    }

    /** The carriage layout of the station's train, a copy; empty without one. */
    public static int[] stationCarriages(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        // Cloned, so a caller that edits the returned array cannot change the stored view.
        return view == null ? new int[0] : view.carriages().clone();
    }

    public static int stationMapColorIndex(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        // 0 is returned both for an unknown station and for a stored index of 0; the two cannot be
        // told apart here.
        return view == null ? 0 : view.mapColorIndex();
    }

    public static String stationTrainName(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        return view == null ? "" : view.name();
    }

    /** The saved icon id, or "" for none. */
    public static String stationIconType(BlockPos pos) {
        StationView view = STATIONS.get(pos);
        return view == null ? "" : view.iconType();
    }
}
