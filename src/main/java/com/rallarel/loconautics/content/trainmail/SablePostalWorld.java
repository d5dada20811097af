/*
 * Adapts the postal planner to a live schedule runtime and its train. Trip state and the set of
 * stations already warned about are read from the runtime, while the cargo scan, the station list
 * and leg costs come from the train's consist and the track graph under its nose carriage. Routes
 * come from the station router, and station-to-station legs from the track pathfinder through one
 * routing built on first use. Failures and unreachable stations are reported to players through
 * the train's status chat.
 */
package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.content.schedule.RouteTraffic;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.schedule.SchedulePathfinder;
import com.rallarel.loconautics.content.schedule.StationRouting;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/** {@link PostalWorld} over a live {@link SableScheduleRuntime} and its train. */
public final class SablePostalWorld implements PostalWorld<SchedulePath> {

    private final SableScheduleRuntime runtime;
    private final SableTrain train;
    /**
     * Null until the first station-to-station leg is priced. From then on it keeps the consist
     * length and traffic seen at that moment for the rest of this instance's life.
     */
    @Nullable
    private SchedulePathfinder.Routing routing;

    public SablePostalWorld(SableScheduleRuntime runtime) {
        this.runtime = runtime;
        this.train = runtime.train();
    }

    @Override
    public boolean tripped() {
        return runtime.loconautics$tripped();
    }

    @Override
    public List<String> cargoAddresses(String addressRegex) {
        List<String> out = new ArrayList<>();
        // Every slot of every inventory in the consist is checked. An address is added once per
        // matching package stack, so the list can hold duplicates.
        for (IItemHandler inventory : ConsistAccess.itemsIn(train.level(), train.car().subLevelId(), -1)) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack card = inventory.getStackInSlot(slot);
                // String.matches requires the whole address to match the regex, not just a part of
                // it.
                if (PackageItem.isPackage(card) && PackageItem.getAddress(card).matches(addressRegex)) {
                    out.add(PackageItem.getAddress(card));
                }
            }
        }
        return out;
    }

    @Override
    public List<GlobalStation> stations() {
        RailCarriage rail = TrainStations.noseRail(train);
        // Without a nose carriage or graph the train sees no stations, so the planner finds
        // nothing to deliver, fetch or return to.
        TrackGraph graph = rail == null ? null : rail.graph();
        return graph == null ? List.of() : new ArrayList<>(graph.getPoints(EdgePointType.STATION));
    }

    @Override
    @Nullable
    public GlobalStation here() {
        // The current station is preferred, and the station the train is at is only the fallback.
        return train.currentStation() != null ? train.currentStation() : train.atStation();
    }

    @Override
    public MinecraftServer server() {
        return train.level().getServer();
    }

    @Override
    @Nullable
    public SchedulePath routeTo(Collection<GlobalStation> wanted) {
        StationRouting.Plan plan = StationRouting.plan(runtime,
                station -> wanted.stream().anyMatch(other -> PostalWorld.same(other, station)), false);
        // The plan may exist yet have no best route, which the caller also gets as null.
        return plan == null ? null : plan.best;
    }

    @Override
    public void cannotDeliver(String address) {
        TrainStatusChat.failedPackageNoTarget(train, address);
    }

    @Override
    public double legCost(@Nullable GlobalStation from, GlobalStation to) {
        if (from == null) {
            // From the train itself, the leg is priced by the same router that picks routes, so
            // the cost matches the route the train would take.
            StationRouting.Plan plan = StationRouting.plan(runtime, s -> PostalWorld.same(s, to), false);
            return plan == null || plan.best == null ? Double.POSITIVE_INFINITY : plan.bestCost;
        }
        RailCarriage rail = TrainStations.noseRail(train);
        TrackGraph graph = rail == null ? null : rail.graph();
        if (graph == null) return Double.POSITIVE_INFINITY;
        // Built on first use and reused for every later leg.
        if (routing == null) {
            routing = SchedulePathfinder.Routing.through(
                    TrainLength.consistLength(train.level(), train.car().subLevelId()))
                    .around(RouteTraffic.around(train, graph));
        }
        // Returns infinity when either station's nodes or edge are missing or no path exists.
        return PostalRoute.between(graph, from, to, routing);
    }

    @Override
    public Set<UUID> warned() {
        return runtime.loconautics$warned();
    }

    @Override
    public void sayUnreachable(GlobalStation station) {
        TrainStatusChat.postalUnreachable(train, station.name);
    }
}
