// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.DestinationInstruction, a schedule's "travel to station" step.
package com.simibubi.create.content.trains.schedule.destination;

import java.util.ArrayList;
import java.util.regex.Pattern;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Drives to the nearest station whose name matches the text, "*" standing for any run of characters. */
public class DestinationInstruction extends TextScheduleInstruction {
    @Override
    public ResourceLocation getId() {
        return Create.asResource("destination");
    }

    /**
     * The path to the nearest matching station ahead; at one already the train is there. With no
     * such station, or none reachable, the runtime tries again after a while.
     */
    @Override
    public DiscoveredPath start(ScheduleRuntime runtime, Level level) {
        Train train = runtime.train;
        Pattern filter = Pattern.compile(("\\Q" + getLabelText() + "\\E").replace("*", "\\E.*\\Q"));
        ArrayList<GlobalStation> stations = new ArrayList<>();
        if (train.graph != null)
            for (GlobalStation station : train.graph.getPoints(EdgePointType.STATION))
                if (station.name != null && filter.matcher(station.name).matches())
                    stations.add(station);
        if (stations.contains(train.getCurrentStation())) {
            runtime.state = ScheduleRuntime.State.POST_TRANSIT;
            return null;
        }
        DiscoveredPath path = stations.isEmpty() ? null : train.navigation.findPathTo(stations, Double.MAX_VALUE);
        if (path == null)
            runtime.startCooldown();
        return path;
    }
}
