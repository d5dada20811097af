package com.rallarel.loconautics.trainphysics.rail;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * What the track ahead of a train's nose does: slopes, curves, seams between
 * hosts and the gap past the end of the graph, read off Create's track graph.
 */
public final class TrackAhead {

    /** Default distance scanned ahead, in blocks. */
    public static final double DEFAULT_RANGE = 256.0D;

    /** Furthest scan range. */
    public static final double MAX_RANGE = 1024.0D;

    /** Default slope change, in degrees, that counts as a change. */
    public static final double DEFAULT_SLOPE_DELTA = 1.0D;

    /** How far past the end of the graph to look for more rail. */
    private static final double GAP_RANGE = 12.0D;

    /** Smallest turn, in degrees, that counts as a curve. */
    private static final double MIN_CURVE_DEGREES = 1.0D;

    /** Stops a runaway walk regardless of the requested distance. */
    private static final int MAX_PIECES = 4096;

    /**
     * Holds constants and the Piece record only; never instantiated.
     */
    private TrackAhead() {
    }

    /**
     * One stretch of track ahead: a rail edge, or a seam between hosts.
     */
    public record Piece(
            /** Distance from the nose to the piece's start. */
            double start,
            /** Distance the piece spans; the first one is shortened to start at the nose. */
            UUID host_placeholder_unused_never,
            double length) {
    }
}
