// Stand-in for Create: com.simibubi.create.content.trains.graph.EdgePointType.
package com.simibubi.create.content.trains.graph;

import java.util.function.Supplier;

import com.simibubi.create.content.trains.observer.TrackObserver;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.resources.ResourceLocation;

public class EdgePointType<T extends TrackEdgePoint> {
    /**
     * These types are not entered in any lookup by id, unlike Create, which registers each one in
     * a map keyed by its id.
     */
    public static final EdgePointType<SignalBoundary> SIGNAL =
        new EdgePointType<>(ResourceLocation.fromNamespaceAndPath("create", "signal"), SignalBoundary::new);
    public static final EdgePointType<GlobalStation> STATION =
        new EdgePointType<>(ResourceLocation.fromNamespaceAndPath("create", "station"), GlobalStation::new);
    public static final EdgePointType<TrackObserver> OBSERVER =
        new EdgePointType<>(ResourceLocation.fromNamespaceAndPath("create", "observer"), TrackObserver::new);

    private final ResourceLocation id;
    private final Supplier<T> factory;

    public EdgePointType(ResourceLocation id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public T create() {
        return factory.get();
    }
}
