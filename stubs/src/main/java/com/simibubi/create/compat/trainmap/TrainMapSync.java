// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapSync.
package com.simibubi.create.compat.trainmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** What the train map shows of each train, built on the server and sent to the clients. */
public class TrainMapSync {
    /** The entries last sent, by train id: the clients' copy (there is no client connection here). */
    public static final Map<UUID, TrainMapSyncEntry> SENT = new HashMap<>();

    /** Builds every train's entry and sends them. */
    public static void serverTick(MinecraftServer server) {
        // This stub rebuilds every entry on each call and sends nothing; Create sends updates at
        // intervals to the players viewing the map.
        SENT.clear();
        for (Train train : new ArrayList<>(Create.RAILWAYS.trains.values()))
            SENT.put(train.id, createEntry(server, train));
    }

    /** The leading and trailing wheel point of each carriage, with the dimension the carriage is in. */
    public static TrainMapSyncEntry createEntry(MinecraftServer server, Train train) {
        TrainMapSyncEntry entry = new TrainMapSyncEntry();
        entry.positions = new Float[train.carriages.size() * 6];
        for (int i = 0; i < train.carriages.size(); i++) {
            Carriage carriage = train.carriages.get(i);
            write(entry.positions, i * 6, train, carriage.getLeadingPoint());
            write(entry.positions, i * 6 + 3, train, carriage.getTrailingPoint());
            TravellingPoint lead = carriage.getLeadingPoint();
            entry.dimensions.add(lead.node1 == null ? null : lead.node1.getLocation().dimension);
        }
        return entry;
    }

    private static void write(Float[] positions, int offset, Train train, TravellingPoint point) {
        Vec3 at = point.edge == null || train.graph == null ? Vec3.ZERO : point.getPosition(train.graph);
        positions[offset] = (float) at.x;
        positions[offset + 1] = (float) at.y;
        positions[offset + 2] = (float) at.z;
    }

    /** One train on the map: two points (x, y, z each) and the dimension per carriage. */
    public static class TrainMapSyncEntry {
        /**
         * Create's entry carries more, such as the train's state and name.
         */
        public Float[] positions = new Float[0];
        public List<ResourceKey<Level>> dimensions = new ArrayList<>();

    }
}
