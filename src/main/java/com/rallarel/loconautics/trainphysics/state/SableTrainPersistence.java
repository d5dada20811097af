/*
 * Saves server trains as NBT records in SableTrainStore and rebuilds them when the server starts.
 * persist turns a live train into one record through write, writeCar and writeRail, and restoreAll
 * walks every stored record through restore and readRail, then registers each train that comes
 * back and queues it for reconciling. Rails are stored as a seed point between two track nodes and
 * found again by looking those nodes up on Create's track graphs. The static restoring flag is set
 * around each restore, so the persist calls made by the train's setters during a rebuild write
 * nothing. Server events drive the order: restore once the server has started, persist every train
 * while it stops, clear the registry after it has stopped, and send all trains to each player who
 * logs in.
 */
package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Writes each train into {@link SableTrainStore} and brings the saved trains back when the
 * server starts: rebuilt on their saved rails, registered, and queued to re-embody their bodies
 * through {@link TrainResidency#queueReconcile}.
 */
@EventBusSubscriber(modid = "loconautics")
public final class SableTrainPersistence {

    /** While true, persist calls made by the restore's own setters write nothing. */
    private static boolean restoring;

    private SableTrainPersistence() {
    }

    /** Saves the train's current state as its record. A train with no level or server is skipped. */
    public static void persist(SableTrain train) {
        // A train with no car has nothing to record, and the restoring check keeps a half-built
        // train from overwriting its own record while it is being restored.
        if (restoring || train == null || train.level() == null || train.car() == null) return;
        MinecraftServer server = train.level().getServer();
        if (server == null) return;
        // The whole record is rebuilt on each call and replaces the old one under the train id, so
        // a key left out of the new record is gone from the store.
        SableTrainStore.get(server).put(train.id(), write(train));
    }

    /** Drops the train's saved record. */
    public static void unpersist(MinecraftServer server, UUID trainId) {
        if (server == null || trainId == null) return;
        SableTrainStore.get(server).remove(trainId);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // By this point every level exists, which restore needs in order to look up a train's
        // level by its saved dimension.
        restoreAll(event.getServer());
    }

    /** Every live train is written once more, so the save that follows holds its last state. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A snapshot of the registry is iterated, so the loop does not depend on the registry
        // staying unchanged while trains are written.
        for (SableTrain train : new ArrayList<>(SableTrainRegistry.all())) {
            persist(train);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A second session in the same process starts with no trains of the first.
        SableTrainRegistry.clear();
        // Reset here as well, so a later session in the same process starts with persist enabled.
        restoring = false;
    }

    /** A joining client gets every live train at once; later changes come as they happen. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are sent packets; any other entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (SableTrain train : new ArrayList<>(SableTrainRegistry.all())) {
            // Trains with no car or no body id send nothing.
            if (train.car() != null && train.car().subLevelId() != null) {
                PacketDistributor.sendToPlayer(player, SableTrainSyncPacket.of(train));
            }
        }
    }

    // ── Writing ─────────────────────────────────────────────────────────

    private static CompoundTag write(SableTrain train) {
        CompoundTag r = new CompoundTag();
        // The only key that restore treats as required at the top level; a value that cannot be
        // parsed makes restore return null.
        r.putString("Dimension", train.level().dimension().location().toString());
        SableTrain.Car car = train.car();
        // May be null, when the car has no body id or no body resolves; both the name and the
        // position below then fall back to what the train itself holds.
        ServerSubLevel sub = car.subLevelId() == null ? null : SubLevelData.resolve(train.level(), car.subLevelId());
        // The train's own name wins; a nameless train keeps the name its body carries.
        String name = !train.name().isBlank() ? train.name()
                : sub != null && sub.getName() != null ? sub.getName() : "";
        // A blank name writes no key at all; restore then reads "" through getString.
        if (!name.isBlank()) r.putString("Name", name);
        if (train.owner() != null) r.putUUID("Owner", train.owner());
        r.putString("Icon", train.iconType());
        r.putInt("MapColor", train.mapColorIndex());
        r.putBoolean("Physics", train.isPhysics());
        // The derailed flag is stored on its own, so a train derailed for any other reason comes
        // back derailed with no saved reason.
        r.putBoolean("Derailed", train.isDerailed());
        // Only the reasons the train can be asked about are kept: the track end, and a lift off.
        if (train.derailedAtTrackEnd()) r.putString("DerailReason", DerailReason.END_OF_TRACK.name());
        else if (train.derailedByLift()) r.putString("DerailReason", DerailReason.LIFTED_OFF.name());
        // Stored as the enum name; restore treats anything other than "GHOST" as EMBODIED.
        r.putString("Residency", train.residency().name());
        // The stop it stands at, so a train parked at a station is found there again after a restart.
        r.putString("StationState", train.stationState().name());
        // Stations are stored by id only; on restore they are looked up across every track graph
        // and come back null if they are gone.
        if (train.currentStation() != null) r.putUUID("CurrentStation", train.currentStation().id);
        if (train.atStation() != null) r.putUUID("AtStation", train.atStation().id);
        // Restore applies this position only when the AtStation id still resolves to a station.
        if (train.atStationPos() != null) r.put("AtStationPos", writeVec(train.atStationPos()));

        // A live body gives the freshest position; otherwise the last one it was seen at.
        Vector3dc pos = sub != null && !sub.isRemoved() ? sub.logicalPose().position() : train.lastKnownPos();
        if (pos != null) r.put("LastPos", writeVec(pos));
        // ChunkPos.toLong packs x and z into one long, and restore unpacks it with new
        // ChunkPos(long).
        if (train.bodyChunk() != null) r.putLong("BodyChunk", train.bodyChunk().toLong());
        GlobalSavedSubLevelPointer pointer = train.bodyPointer();
        // Chunk, storage index and sub-level index are stored as they are, and restore builds a
        // GlobalSavedSubLevelPointer from the same three values.
        if (pointer != null) {
            CompoundTag p = new CompoundTag();
            p.putLong("Chunk", pointer.chunkPos().toLong());
            p.putShort("Storage", pointer.storageIndex());
            p.putShort("Index", pointer.subLevelIndex());
            r.put("BodyPointer", p);
        }
        ListTag consist = new ListTag();
        // NbtUtils.createUUID writes each id as an int-array tag, which is why restore asks for a
        // list of TAG_INT_ARRAY.
        for (UUID id : train.consistCache()) consist.add(NbtUtils.createUUID(id));
        r.put("Consist", consist);

        CompoundTag fronts = new CompoundTag();
        for (Map.Entry<BlockPos, Direction> e : train.bogeyFrontOverrides().entrySet()) {
            // Compound keys must be strings, so each packed BlockPos long is written as decimal
            // text, and the value is the direction's 3D data value; restore parses both back.
            fronts.putInt(Long.toString(e.getKey().asLong()), e.getValue().get3DDataValue());
        }
        r.put("Fronts", fronts);
        // The pose tweak and the ghost state of GhostCreateStep write into the same root tag, and
        // restore reads them from that tag with the train id.
        train.poseTweak().save(r);
        GhostCreateStep.writeRest(train.id(), r);
        // The car's layout and rails are nested under "Car", and restore reads every body-related
        // value from there.
        r.put("Car", writeCar(train));
        return r;
    }

    private static CompoundTag writeCar(SableTrain train) {
        SableTrain.Car car = train.car();
        CompoundTag c = new CompoundTag();
        // Without this key restore returns null and leaves the record in the store.
        if (car.subLevelId() != null) c.putUUID("SubLevel", car.subLevelId());
        if (car.localLead() != null) c.put("LocalLead", writeVec(car.localLead()));
        if (car.localTrail() != null) c.put("LocalTrail", writeVec(car.localTrail()));
        CompoundTag rail = writeRail(car.carriage());
        // A rail that cannot be written leaves out the Rail key, so restore does not count it as a
        // lost track.
        if (rail != null) c.put("Rail", rail);
        ListTag bogeys = new ListTag();
        for (SableTrain.Bogey bogey : car.bogeys()) {
            CompoundTag b = new CompoundTag();
            b.putLong("Pos", bogey.localPos().asLong());
            // Each bogey's off-track flag is stored with it and restored through
            // markBogeyOffTrack.
            b.putBoolean("OffTrack", train.isBogeyOffTrack(bogey.localPos()));
            CompoundTag bogeyRail = writeRail(bogey.rail());
            // A bogey with no writable rail comes back with a null rail.
            if (bogeyRail != null) b.put("Rail", bogeyRail);
            bogeys.add(b);
        }
        c.put("Bogeys", bogeys);
        return c;
    }

    /** A rail as its graph, seed point, up normal and spacing; null when it has no seed on a graph. */
    @Nullable
    private static CompoundTag writeRail(@Nullable RailCarriage rail) {
        if (rail == null || rail.graph() == null) return null;
        TravellingPoint seed = rail.seedPoint();
        // A seed point without both nodes cannot be found again on a graph, so there is nothing to
        // store.
        if (seed == null || seed.node1 == null || seed.node2 == null) return null;
        CompoundTag t = new CompoundTag();
        t.putUUID("Graph", rail.graph().id);
        t.put("Node1", writeNode(seed.node1.getLocation()));
        t.put("Node2", writeNode(seed.node2.getLocation()));
        // The offset along the edge; readRail clamps it back into the edge's length.
        t.putDouble("Position", seed.position);
        t.putBoolean("UpsideDown", seed.upsideDown);
        Vec3 up = rail.upNormal();
        // Converted to a Vector3d so that writeVec can be reused; when the key is missing,
        // readRail uses (0, 1, 0).
        if (up != null) t.put("Up", writeVec(new Vector3d(up.x, up.y, up.z)));
        t.putDouble("Spacing", rail.bogeySpacing());
        t.putBoolean("Independent", rail.isIndependent());
        // readRail applies this only when the key is present.
        t.putDouble("TravelSign", rail.lastTravelSign());
        return t;
    }

    private static CompoundTag writeNode(TrackNodeLocation loc) {
        CompoundTag n = new CompoundTag();
        // The half-block grid coordinates are kept as they are, so the node is found again exactly.
        n.putInt("X", loc.getX());
        n.putInt("Y", loc.getY());
        n.putInt("Z", loc.getZ());
        // Optional; when it is missing or cannot be parsed, readNode uses the train's own level.
        if (loc.getDimension() != null) n.putString("Dimension", loc.getDimension().location().toString());
        return n;
    }

    private static CompoundTag writeVec(Vector3dc v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x());
        t.putDouble("y", v.y());
        t.putDouble("z", v.z());
        return t;
    }

    // ── Restoring ───────────────────────────────────────────────────────

    private static void restoreAll(MinecraftServer server) {
        // Records are never removed here; a record that fails to restore is simply left in the
        // store.
        SableTrainStore store = SableTrainStore.get(server);
        Set<ServerLevel> levels = new HashSet<>();
        int restored = 0;
        // Copied, since a failed restore never touches the store but a restore may persist later.
        for (Map.Entry<UUID, CompoundTag> e : new ArrayList<>(store.records().entrySet())) {
            UUID id = e.getKey();
            // Trains already in the registry are skipped, so running this again does not create a
            // second copy of a train.
            if (SableTrainRegistry.get(id) != null) continue;
            SableTrain train;
            // The flag covers the whole restore call, so every persist triggered by the setters
            // inside it writes nothing.
            restoring = true;
            try {
                // Exceptions are caught per record, so one bad record is logged and the remaining
                // records are still restored.
                train = restore(server, id, e.getValue());
            } catch (RuntimeException ex) {
                LoconauticsConstants.LOGGER.warn("[sabletrain] train {} could not be restored", LogFormat.shortId(id), ex);
                train = null;
            } finally {
                // Cleared even when restore throws, so that later persist calls work.
                restoring = false;
            }
            // A record that does not restore is kept, so the lookup commands still list it.
            if (train == null) continue;
            // Only trains that came back are registered and queued, and their levels are collected
            // for the observer.
            SableTrainRegistry.register(train);
            TrainResidency.queueReconcile(train);
            levels.add(train.level());
            restored++;
        }
        // Restored bodies need the removal and unload observer like freshly assembled ones.
        for (ServerLevel level : levels) SubLevelSplitWatcher.ensureObserver(level);
        if (restored > 0) {
            // The second count is every stored record, including those that failed or were already
            // live, so the two numbers can differ.
            LoconauticsConstants.LOGGER.info("[sabletrain] restored {} of {} saved train(s)", restored, store.records().size());
        }
    }

    @Nullable
    private static SableTrain restore(MinecraftServer server, UUID id, CompoundTag r) {
        // Restore gives up, returning null, when the dimension cannot be parsed, its level is not
        // loaded, or the car has no body id.
        ResourceLocation dim = ResourceLocation.tryParse(r.getString("Dimension"));
        if (dim == null) return null;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        if (level == null) return null;
        CompoundTag c = r.getCompound("Car");
        if (!c.hasUUID("SubLevel")) return null;

        List<SableTrain.Bogey> bogeys = new ArrayList<>();
        List<BlockPos> offTrack = new ArrayList<>();
        // Requesting TAG_COMPOUND yields only compound elements, which is what the cast relies on.
        for (Tag raw : c.getList("Bogeys", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) raw;
            BlockPos pos = BlockPos.of(b.getLong("Pos"));
            // A bogey whose track is gone comes back with a null rail, and this alone does not
            // derail the train.
            RailCarriage rail = b.contains("Rail") ? readRail(level, b.getCompound("Rail")) : null;
            bogeys.add(new SableTrain.Bogey(pos, rail));
            if (b.getBoolean("OffTrack")) offTrack.add(pos);
        }
        RailCarriage carriage = c.contains("Rail") ? readRail(level, c.getCompound("Rail")) : null;
        boolean derailed = r.getBoolean("Derailed");
        // A car that had a rail but whose track is gone comes back derailed and trackless.
        boolean railLost = carriage == null && c.contains("Rail");
        SableTrain.Car car = new SableTrain.Car(c.getUUID("SubLevel"), carriage, bogeys,
                c.contains("LocalLead") ? readVec(c.getCompound("LocalLead")) : null,
                c.contains("LocalTrail") ? readVec(c.getCompound("LocalTrail")) : null);

        // The physics flag goes to the constructor, and every other value is applied afterwards
        // through setters while restoring is true.
        SableTrain train = new SableTrain(id, level, car, r.getBoolean("Physics"));
        if (r.hasUUID("Owner")) train.setOwner(r.getUUID("Owner"));
        // getString returns "" for a missing key, so a nameless record sets an empty name.
        train.setName(r.getString("Name"));
        train.setIconType(r.getString("Icon"));
        train.setMapColorIndex(r.getInt("MapColor"));
        if (derailed || railLost) {
            train.setDerailedQuiet(true);
            // A saved reason wins, and a saved name that is not a valid reason gives null even
            // when railLost is true; without a saved reason, a lost rail gives TRACK_MISSING and
            // anything else gives null.
            train.setDerailReason(r.contains("DerailReason") ? reason(r.getString("DerailReason"))
                    : railLost ? DerailReason.TRACK_MISSING : null);
        }
        for (BlockPos pos : offTrack) train.markBogeyOffTrack(pos);
        // A missing or unknown value, anything not exactly "GHOST", comes back as EMBODIED.
        train.setResidency("GHOST".equals(r.getString("Residency")) ? SableTrain.Residency.GHOST : SableTrain.Residency.EMBODIED);
        train.setCurrentStation(r.hasUUID("CurrentStation") ? station(r.getUUID("CurrentStation")) : null);
        train.setAtStation(r.hasUUID("AtStation") ? station(r.getUUID("AtStation")) : null);
        if (train.atStation() != null && r.contains("AtStationPos")) train.setAtStationPos(readVec(r.getCompound("AtStationPos")));
        // A missing key keeps the train's own default, and an unknown name becomes RUNNING through
        // stationState.
        if (r.contains("StationState")) train.setStationState(stationState(r.getString("StationState")));
        if (r.contains("LastPos")) train.setLastKnownPos(readVec(r.getCompound("LastPos")));
        if (r.contains("BodyChunk")) train.setBodyChunk(new ChunkPos(r.getLong("BodyChunk")));
        if (r.contains("BodyPointer")) {
            CompoundTag p = r.getCompound("BodyPointer");
            train.setBodyPointer(new GlobalSavedSubLevelPointer(new ChunkPos(p.getLong("Chunk")),
                    p.getShort("Storage"), p.getShort("Index")));
        }
        List<UUID> consist = new ArrayList<>();
        // Reads the int-array tags written by NbtUtils.createUUID, so tags of any other type are
        // not included.
        for (Tag t : r.getList("Consist", Tag.TAG_INT_ARRAY)) consist.add(NbtUtils.loadUUID(t));
        train.setConsistCache(consist);

        Map<BlockPos, Direction> fronts = new HashMap<>();
        CompoundTag f = r.getCompound("Fronts");
        for (String key : f.getAllKeys()) {
            try {
                // Each key is parsed back from the decimal text of a packed BlockPos, and each
                // value becomes a direction again.
                fronts.put(BlockPos.of(Long.parseLong(key)), Direction.from3DDataValue(f.getInt(key)));
            } catch (NumberFormatException ignored) {
                // A key that is not a packed position is skipped.
            }
        }
        // The parsed map is handed over as a whole; an empty Fronts tag gives an empty map.
        train.restoreBogeyFrontOverrides(fronts);
        train.poseTweak().load(r);
        // Reads back the ghost state that writeRest stored in this record under the same train id.
        GhostCreateStep.readRest(id, r);
        return train;
    }

    /** The station of that id on any track graph, or null when it is gone. */
    @Nullable
    private static GlobalStation station(UUID id) {
        // Without loaded track networks no station can be found.
        if (Create.RAILWAYS.trackNetworks == null) return null;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            // The first graph that holds a station with this id is the one used.
            GlobalStation station = graph.getPoint(EdgePointType.STATION, id);
            if (station != null) return station;
        }
        return null;
    }

    /** A saved station state; a name that is none comes back running. */
    private static SableTrain.StationState stationState(String name) {
        try {
            return SableTrain.StationState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return SableTrain.StationState.RUNNING;
        }
    }

    @Nullable
    private static DerailReason reason(String name) {
        try {
            return DerailReason.valueOf(name);
        } catch (IllegalArgumentException e) {
            // An unknown name gives no reason instead of failing the restore.
            return null;
        }
    }

    /**
     * The rail rebuilt from its saved seed point. The saved graph id is tried first; graphs merge
     * and split, so any graph holding the first node is the fallback. Null when the track is gone.
     */
    @Nullable
    private static RailCarriage readRail(ServerLevel level, CompoundTag t) {
        // Each node is placed in its saved dimension, or in the train's level when none was saved.
        TrackNodeLocation loc1 = readNode(level, t.getCompound("Node1"));
        TrackNodeLocation loc2 = readNode(level, t.getCompound("Node2"));
        List<TrackGraph> graphs = new ArrayList<>();
        // The saved graph is used only if it is still registered under that id.
        TrackGraph saved = t.hasUUID("Graph") && Create.RAILWAYS.trackNetworks != null
                ? Create.RAILWAYS.trackNetworks.get(t.getUUID("Graph")) : null;
        if (saved != null) graphs.add(saved);
        for (TrackGraph graph : Create.RAILWAYS.getGraphs(level, loc1)) {
            // The contains check keeps the saved graph from being tried twice when it also holds
            // the first node.
            if (!graphs.contains(graph)) graphs.add(graph);
        }
        for (TrackGraph graph : graphs) {
            TrackNode node1 = graph.locateNode(loc1);
            TrackNode node2 = graph.locateNode(loc2);
            // A graph is usable only if it holds both nodes and a direct edge from node1 to node2;
            // otherwise the next graph is tried.
            if (node1 == null || node2 == null) continue;
            TrackEdge edge = graph.getConnectionsFrom(node1).get(node2);
            if (edge == null) continue;
            // The position is kept on the edge, in case the edge got shorter since the save.
            double position = Math.max(0.0, Math.min(edge.getLength(), t.getDouble("Position")));
            TravellingPoint seed = new TravellingPoint(node1, node2, edge, position, t.getBoolean("UpsideDown"));
            Vector3dc up = t.contains("Up") ? readVec(t.getCompound("Up")) : new Vector3d(0, 1, 0);
            RailCarriage rail = RailCarriage.seededAt(seed, graph, new Vec3(up.x(), up.y(), up.z()),
                    t.getDouble("Spacing"), 0.0);
            // When the seeded rail cannot be built on this graph, the next candidate is tried.
            if (rail == null) continue;
            rail.setIndependent(t.getBoolean("Independent"));
            if (t.contains("TravelSign")) rail.setLastTravelSign(t.getDouble("TravelSign"));
            return rail;
        }
        // When no candidate works the result is null, and restore treats a car in that state as
        // railLost.
        return null;
    }

    private static TrackNodeLocation readNode(ServerLevel level, CompoundTag n) {
        // The saved half-block integers are halved back into block coordinates for the
        // constructor; for example, a saved X of 7 becomes 3.5.
        TrackNodeLocation loc = new TrackNodeLocation(n.getInt("X") / 2.0, n.getInt("Y") / 2.0, n.getInt("Z") / 2.0);
        ResourceLocation dim = n.contains("Dimension") ? ResourceLocation.tryParse(n.getString("Dimension")) : null;
        // A missing or unparsable dimension falls back to the level being restored.
        ResourceKey<Level> key = dim == null ? level.dimension() : ResourceKey.create(Registries.DIMENSION, dim);
        return loc.in(key);
    }

    private static Vector3d readVec(CompoundTag t) {
        return new Vector3d(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"));
    }
}
