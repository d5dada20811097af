package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.common.railway.PointOverrides;
import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.turntable.Turntable;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.StationOccupancy;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.station.GlobalStation;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.NotAttachedException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Glob;
import net.minecraft.server.level.ServerLevel;

/**
 * Global Lua API for {@link LoconauticsTrainPeripheral}.
 */
public class LoconauticsLuaApi implements ILuaAPI, CcEvents.Target {

    private final IComputerSystem computer;

    /**
     * The most recently acquired handle, the focus for
     * {@link #watchedTrain}. {@code null} until the
     * first {@link #getTrain}.
     */
    private LoconauticsTrainPeripheral lastHandle;

    // One handle per getTrain or getTrainById call; shutdown releases every one.
    private final Set<LoconauticsTrainPeripheral> handles = new LinkedHashSet<>();

    // Overrides this computer set, released again by releaseTrains or shutdown.
    private final Set<UUID> stoppedTrains = new HashSet<>();
    /**
     * Holds are tracked per signal side, so releasing one side leaves the other side's record in
     * place. Record equality lets remove match a new instance.
     */
    private record HeldSignal(UUID signalId, boolean primary) {}
    private final Set<HeldSignal> heldSignals = new HashSet<>();
    /**
     * Keyed by junction only: setting the same junction twice keeps one entry, and a later
     * clearPoint drops it.
     */
    private final Set<String> setPoints = new HashSet<>();

    // Set by watchNetwork: the computer then hears network events without
    // holding a train.
    private boolean watchingNetwork;

    public LoconauticsLuaApi(IComputerSystem computer) { this.computer = computer; }

    @Override
    public String[] getNames() {
        return new String[] {"loconautics"};
    }

    @Override
    public String getModuleName() { return "loconautics.train"; }

    /** {@code loconautics.getTrain()}: the computer's current train, as a
     *  peripheral handle. Falls back to the rest of the consist when the
     *  computer's own carriage has no bearing axle, and makes the train this
     *  script's focus. */
    @LuaFunction(mainThread = true)
    public final LoconauticsTrainPeripheral getTrain() throws LuaException {
        ServerLevel level = computer.getLevel();
        // The pattern test also fails on null, so a computer outside any sub-level and one on a
        // removed sub-level get the same error.
        if (!(Sable.HELPER.getContaining(level, computer.getPosition()) instanceof ServerSubLevel ss) || ss.isRemoved()) {
            throw new LuaException("this computer is not inside a train, place it on an assembled carriage");
        }
        BearingAxleBlockEntity axle = BearingAxleValidity.resolve(ss);
        // The computer's own carriage may lack an axle, for example a wagon coupled to the
        // locomotive, so the rest of the consist is searched.
        if (axle == null) axle = axleInConsist(level, ss);
        if (axle == null) {
            throw new LuaException("no bearing axle found in this train, the carriage needs one to be driven");
        }
        LoconauticsTrainPeripheral handle = LoconauticsTrainPeripheral.of(axle);
        // If this throws, nothing below runs, so a handle that failed the check is neither focused
        // nor kept for release.
        handle.requireLive();
        lastHandle = handle;
        // A set, so adding the same handle twice keeps one entry and shutdown releases it once.
        handles.add(handle);
        // Registration is what lets queue deliver train events to this computer.
        CcEvents.register(this);
        return handle;
    }

    /** {@code loconautics.getTransmission()}: the shaft transmission on the
     *  computer's own train. Searches the computer's carriage first, then the
     *  rest of the consist. */
    @LuaFunction(mainThread = true)
    public final TransmissionPeripheral getTransmission()
            throws LuaException {
        ServerLevel level = computer.getLevel();
        if (!(Sable.HELPER.getContaining(level, computer.getPosition()) instanceof ServerSubLevel ss) || ss.isRemoved()) {
            throw new LuaException("this computer is not inside a train, place it on an assembled carriage");
        }
        TransmissionBlockEntity transmission =
                transmissionInConsist(level, ss);
        if (transmission == null) {
            throw new LuaException("no transmission found in this train, place one on the shaft end of the bearing axle");
        }
        return TransmissionPeripheral.of(transmission);
    }

    /** Watches the train most recently acquired through this script via
     *  {@code getTrain}, so each acquisition moves focus to the new train.
     *  {@code null} until the first {@code getTrain}. */
    @Override
    public UUID watchedTrain() {
        // Focus follows getTrain only; getTrainById never moves it, so events for a train fetched
        // by id reach the computer only through watches.
        return lastHandle == null ? null : lastHandle.trainIdOrNull();
    }

    /**
     * Whether any handle this script has acquired belongs to the given train,
     * not just {@link #lastHandle}.
     */
    @Override
    public boolean watches(UUID trainId) {
        // Covers every handle, including those from getTrainById, so a script holding several
        // trains hears from all of them.
        for (LoconauticsTrainPeripheral handle : handles) {
            if (trainId.equals(handle.trainIdOrNull())) return true;
        }
        return false;
    }

    @Override
    public boolean watchesNetwork() { return watchingNetwork; }

    @Override
    public void queue(String eventName, Object[] args) {
        try {
            // A detached computer raises NotAttachedException here, and that is the cue to stop
            // sending it events.
            computer.queueEvent(eventName, args);
        } catch (NotAttachedException gone) {
            // The computer is gone; drop the registration rather than queue
            // into the void.
            CcEvents.unregister(this);
        }
    }

    /**
     * The computer went away: releases every handle and every override this
     * computer set.
     */
    public void shutdown() {
        // Events are stopped before anything is released.
        watchingNetwork = false;
        CcEvents.unregister(this);
        for (LoconauticsTrainPeripheral handle : handles) handle.releaseEverything();
        handles.clear();
        lastHandle = null;
        releaseOwned();
    }

    /** Releases everything this script holds; returns how many trains. */
    private int releaseOwned() {
        // Counted before the set is cleared: this is the number of distinct trains recorded, not
        // how many stopTrains calls were made.
        int released = stoppedTrains.size();
        // Only trains this computer claimed are released; claims made by other computers stay.
        for (UUID trainId : stoppedTrains) CcControl.release(trainId);
        stoppedTrains.clear();
        for (HeldSignal held : heldSignals)
            SignalOverrides.release(held.signalId, held.primary);
        heldSignals.clear();
        for (String junction : setPoints) PointOverrides.clear(junction);
        setPoints.clear();
        return released;
    }

    /** Calls that reach beyond this computer's own train need remote control
     *  switched on in the server config. */
    private static void requireRemote() throws LuaException {
        if (!LoconauticsConfig.CC_REMOTE_CONTROL.get())
            throw new LuaException("remote control is switched off, set compat.computercraft.remoteControl in the server config");
    }

    /** Ids arrive as strings, read them from the network lists. */
    private static UUID parseId(String id, String kind) throws LuaException {
        try {
            // A malformed id becomes a LuaException with a hint, not an IllegalArgumentException
            // thrown back through the Lua call.
            return UUID.fromString(id);
        } catch (IllegalArgumentException malformed) {
            throw new LuaException("that is not a " + kind + " id, read them from the lists the loconautics calls return");
        }
    }

    /** {@code loconautics.getTrainById(id)}: drive any loaded train, not just the
     *  computer's own. Does not move the watch focus; the handle is released on
     *  shutdown like the others. */
    @LuaFunction(mainThread = true)
    public final LoconauticsTrainPeripheral getTrainById(String id) throws LuaException {
        requireRemote();
        UUID trainId = parseId(id, "train");
        SableTrain train =
                SableTrainRegistry.get(trainId);
        // An unknown id, a train with no car, and a car whose sub-level no longer resolves all end
        // in the same error below.
        ServerSubLevel sub = train == null || train.car() == null
                ? null : SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null)
            throw new LuaException("no loaded train has that id, list them with getTrains");
        BearingAxleBlockEntity axle = BearingAxleValidity.resolve(sub);
        if (axle == null) axle = axleInConsist(train.level(), sub);
        if (axle == null)
            throw new LuaException("that train has no bearing axle, it cannot be driven");
        LoconauticsTrainPeripheral handle = LoconauticsTrainPeripheral.of(axle);
        handle.requireLive();
        // Kept for watches and shutdown, but lastHandle is left alone so the focus stays on the
        // computer's own train.
        handles.add(handle);
        CcEvents.register(this);
        return handle;
    }

    /** {@code loconautics.getTurntableById(id)}: the turntable bearing actuating
     *  an assembled plate, the platform counterpart of an explicit train getter. */
    @LuaFunction(mainThread = true)
    public final TurntableBearingPeripheral getTurntableById(String id) throws LuaException {
        requireRemote();
        Turntable turntable =
                TurntableRegistry.byPlate(parseId(id, "turntable"));
        // The pattern test rejects both an unknown plate id, which gives null, and a turntable
        // that is not a bearing.
        if (!(turntable instanceof TurntableBearingBlockEntity bearing))
            throw new LuaException("no assembled turntable has that id, list them with getTurntables");
        return TurntableBearingPeripheral.of(bearing);
    }

    /** {@code loconautics.stopTrains(filter?, emergency?)}: halt every train whose
     *  name matches the filter, claiming each until {@code releaseTrains}.
     *  Returns how many were stopped. */
    @LuaFunction(mainThread = true)
    public final int stopTrains(IArguments args) throws LuaException {
        requireRemote();
        // No filter defaults to the "*" glob, so every train matches.
        String regex = Glob.toRegexPattern(args.optString(0).orElse("*"), "");
        boolean emergency = args.optBoolean(1).orElse(false);
        int stopped = 0;
        for (SableTrain train : CcNetwork.fleet().trains()) {
            if (!CcNetwork.trainName(train).matches(regex)) continue;
            CcControl.claim(train.id()).stopAt(train, emergency, Double.NaN);
            // A set: stopping the same train in two calls counts it in both return values, but
            // releaseTrains releases and counts it once.
            stoppedTrains.add(train.id());
            stopped++;
        }
        return stopped;
    }

    /** {@code loconautics.releaseTrains()}: yield every train this script stopped,
     *  and drop the signal holds and points it set. Only this script's own
     *  overrides are touched. Returns how many trains were released. */
    @LuaFunction(mainThread = true)
    public final int releaseTrains() {
        return releaseOwned();
    }

    /** {@code loconautics.holdSignal(signalId, side?)}: hold a signal at the most
     *  restrictive aspect until {@code releaseSignal}. {@code side} is 1 for the
     *  primary side, 2 for the other, or omitted for both. */
    @LuaFunction(mainThread = true)
    public final void holdSignal(IArguments args) throws LuaException {
        requireRemote();
        setHeld(args, true);
    }

    /** {@code loconautics.releaseSignal(signalId, side?)}, hand a held signal back
     *  to the live network, the same {@code side} selection as {@code holdSignal}. */
    @LuaFunction(mainThread = true)
    public final void releaseSignal(IArguments args) throws LuaException {
        requireRemote();
        setHeld(args, false);
    }

    private void setHeld(IArguments args, boolean held) throws LuaException {
        UUID signalId = parseId(args.getString(0), "signal");
        SignalBoundary signal = CcNetwork.findSignal(signalId);
        if (signal == null)
            throw new LuaException("no signal has that id, list them with getSignals");
        // 0, the default, means both sides; 1 and 2 pick one side.
        int side = args.optInt(1).orElse(0);
        if (side < 0 || side > 2)
            throw new LuaException("side must be 1 or 2, or left out for both");
        // A side with no signal block entity is skipped, so asking for side 2 on a one-sided
        // signal holds or releases nothing and raises no error.
        for (boolean primary : new boolean[]{true, false}) {
            if (side == 1 && !primary) continue;
            if (side == 2 && primary) continue;
            if (signal.blockEntities.get(primary).isEmpty()) continue;
            if (held) {
                SignalOverrides.hold(signalId, primary);
                heldSignals.add(new HeldSignal(signalId, primary));
            } else {
                SignalOverrides.release(signalId, primary);
                // The override is released even when another computer set it. This computer's
                // record is removed only if it had one.
                heldSignals.remove(new HeldSignal(signalId, primary));
            }
        }
    }

    /** {@code loconautics.getHeldSignals()}: the signals currently held, each a
     *  {@code { id, side }} map (side 1 or 2). */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getHeldSignals() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Lists every hold on the server, not just this computer's. Keys take the form
        // "<id>#<side>": "<id>#1" reports side 1, any other suffix side 2.
        for (String key : SignalOverrides.all()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", key.substring(0, key.indexOf('#')));
            entry.put("side", key.endsWith("#1") ? 1 : 2);
            out.add(entry);
        }
        return out;
    }

    /** {@code loconautics.setPoint(junction, toward)}: lock a junction to route
     *  toward the named node until {@code clearPoint} or shutdown. */
    @LuaFunction(mainThread = true)
    public final void setPoint(IArguments args) throws LuaException {
        requireRemote();
        String junction = args.getString(0);
        String toward = args.getString(1);
        // The route is checked before the override is set and recorded, so if the check throws,
        // nothing changes.
        CcNetwork.requireJunctionTo(junction, toward);
        PointOverrides.set(junction, toward);
        setPoints.add(junction);
    }

    /** {@code loconautics.clearPoint(junction)}: hand one junction back to
     *  normal routing. */
    @LuaFunction(mainThread = true)
    public final void clearPoint(String junction) throws LuaException {
        requireRemote();
        // This clears the junction whoever set it. If this computer did not set it, the remove
        // does nothing.
        PointOverrides.clear(junction);
        setPoints.remove(junction);
    }

    /** {@code loconautics.getPoints()}: the overrides currently set. Each entry a
     *  {@code { junction, toward }} map. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getPoints() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Reports every computer's overrides, not just this one's.
        PointOverrides.all().forEach((junction, toward) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("junction", junction);
            entry.put("toward", toward);
            out.add(entry);
        });
        return out;
    }

    /**
     * {@code loconautics.watchNetwork()}: receive network-wide events without
     * holding a train.
     */
    @LuaFunction(mainThread = true)
    public final void watchNetwork() {
        watchingNetwork = true;
        CcEvents.register(this);
    }

    /**
     * {@code loconautics.unwatchNetwork()}: stop network-wide events. The
     * computer stays registered while it still holds train handles.
     */
    @LuaFunction(mainThread = true)
    public final void unwatchNetwork() {
        watchingNetwork = false;
        // Train handles still need events, so the computer stays registered while any remain.
        if (handles.isEmpty()) CcEvents.unregister(this);
    }

    /** {@code loconautics.getTrains(glob?)}: metadata for every loaded train, an
     *  optional Create glob on the name. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getTrains(IArguments args) throws LuaException {
        return CcNetwork.trains(args.optString(0).orElse("*"));
    }

    /** {@code loconautics.getSignals(...)}: every signal matching the
     *  arguments, with its state. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getSignals(IArguments args) throws LuaException {
        return CcNetwork.signals(args);
    }

    /** {@code loconautics.getBlocks(detail?)}: the block-occupancy map, one entry
     *  per signal block. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getBlocks(IArguments args) throws LuaException {
        return CcNetwork.blocks(args.optBoolean(0).orElse(false));
    }

    /** {@code loconautics.getJunctions(...)}: every junction matching the
     *  arguments, with its state. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getJunctions(IArguments args) throws LuaException {
        return CcNetwork.junctions(args);
    }

    /** {@code loconautics.getTurntables(...)}: the live state of assembled
     *  turntables, the turntable counterpart of {@link #getTrains}. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getTurntables(IArguments args) throws LuaException {
        return CcNetwork.turntables(args);
    }

    /** {@code loconautics.getTrack(...)}: the track topology selected by the
     *  arguments. */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getTrack(IArguments args) throws LuaException {
        return CcNetwork.track(args);
    }

    /**
     * {@code loconautics.isInSubLevel()}, {@code true} when the computer's
     * position falls inside a sub-level.
     */
    @LuaFunction(mainThread = true)
    public final boolean isInSubLevel() {
        // Unlike getTrain, this does not reject a removed sub-level.
        return Sable.HELPER.getContaining(computer.getLevel(), computer.getPosition()) != null;
    }

    /** {@code loconautics.getStations(glob?)}: every track station whose name matches
     *  (a plain name is an exact match, a {@code *} / {@code ?} glob wildcards the
     *  rest), which are free and which are taken (and by whom). Reserves nothing. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getStations(IArguments args) throws LuaException {
        String name = args.optString(0).orElse("*");
        String regex = Glob.toRegexPattern(name, "");
        Map<UUID, Map<String, Object>> result = new LinkedHashMap<>();
        // With no railway data loaded, the result is an empty list, not an error.
        if (Create.RAILWAYS == null) return new ArrayList<>();
        // The loop runs over a copy of the network map, not the live map.
        for (TrackGraph graph : new ArrayList<>(Create.RAILWAYS.trackNetworks.values())) {
            for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
                // Unnamed stations are skipped. A station id already seen in an earlier graph is
                // listed only once, and the first entry found is kept.
                if (station.name == null || !station.name.matches(regex) || result.containsKey(station.id)) continue;
                // A station is taken when a train is parked there or a scheduled
                // train is heading to it.
                SableTrain parked = StationOccupancy.parkedAt(station, null);
                SableTrain heading = SableScheduleRuntime.headingTo(station, null);
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("name", station.name);
                rec.put("id", station.id.toString());
                CcNetwork.addPosition(rec, station.blockEntityDimension, station.blockEntityPos);
                // A station can be both parked at and headed to; both ids are reported then, and
                // free is false.
                rec.put("free", parked == null && heading == null);
                if (parked != null) rec.put("parkedTrain", parked.id().toString());
                if (heading != null) rec.put("claimedBy", heading.id().toString());
                result.put(station.id, rec);
            }
        }
        // Insertion order is kept, so stations come out in the order the graphs were walked.
        return new ArrayList<>(result.values());
    }

    /**
     * The transmission on the starting carriage, else the first one found on
     * another carriage of the consist.
     */
    private static TransmissionBlockEntity transmissionInConsist(
            ServerLevel level, ServerSubLevel start) {
        // The computer's own carriage is checked first, so a transmission there wins over any
        // elsewhere in the consist.
        TransmissionBlockEntity local = SubLevelBlocks.find(start, TransmissionBlockEntity.class);
        if (local != null) return local;
        for (UUID id : TrainConsist.connectedSubLevels(level, start.getUniqueId())) {
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            TransmissionBlockEntity found = sub == null ? null : SubLevelBlocks.find(sub, TransmissionBlockEntity.class);
            if (found != null) return found;
        }
        return null;
    }

    /** The bearing axle seated on this train's consist. Resolved from wherever the
     *  computer stands, so a locomotive coupled to it drives the whole train. */
    private static BearingAxleBlockEntity axleInConsist(
            ServerLevel level, ServerSubLevel start) {
        for (UUID id : TrainConsist.connectedSubLevels(level, start.getUniqueId())) {
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            // Carriages whose sub-level no longer resolves are skipped, not treated as a failure.
            // The first axle found wins.
            if (sub == null) continue;
            BearingAxleBlockEntity axle = BearingAxleValidity.resolve(sub);
            if (axle != null) return axle;
        }
        return null;
    }

}
