package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.List;

import net.createmod.catnip.data.Couple;

import org.jetbrains.annotations.Nullable;

/**
 * Where a schedule walk must end for a destination: the target location and direction, optionally the
 * route of node pairs to follow, the station, and a turntable exit to hop through.
 */
public record SchedulePath(TrackGraphLocation target, int direction,
                           @Nullable List<Couple<TrackNode>> route,
                           @Nullable GlobalStation station,
                           @Nullable TurntableRegistry.Exit hop) {

    /** A path with no turntable hop. */
    public SchedulePath(TrackGraphLocation target, int direction,
                        @Nullable List<Couple<TrackNode>> route, @Nullable GlobalStation station) {
        // A null hop means no turntable to pass through.
        this(target, direction, route, station, null);
    }

    public boolean followsRoute() {
        // A null route means no node pairs to follow, only the target.
        return route != null;
    }

    @Nullable
    public List<Couple<TrackNode>> route() {
        return route;
    }

    @Nullable
    public GlobalStation station() {
        return station;
    }

    @Nullable
    public TurntableRegistry.Exit hop() {
        return hop;
    }
}
