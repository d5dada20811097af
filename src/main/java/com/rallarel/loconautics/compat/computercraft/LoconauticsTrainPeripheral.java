/*
 * Exposes a train carriage's bearing axle to ComputerCraft computers as a peripheral, so Lua can
 * read the train's motion, pose, track ahead, signals, schedule and cargo, and can drive, park and
 * signal it. Most Lua functions start by resolving the live train through train(), which walks
 * from the axle's level to the Sable sub level holding the axle and then to the registered
 * SableTrain, throwing a LuaException with a readable reason at each missing link. Driving
 * commands act on a per-train CcControl. control() and setManualControl create it, and held()
 * demands that it already exists. Attached computers, frequency links and the last claimed train
 * id are per-peripheral state, and the last detach releases all of them. Route queries snap a
 * station or coordinate onto a rail edge of the nose's track graph and then pathfind ahead of the
 * nose.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlock;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.schedule.LocomotiveHardware;
import com.rallarel.loconautics.content.schedule.RouteDistance;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.schedule.SchedulePathfinder;
import com.rallarel.loconautics.content.schedule.SchedulePlanner;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.trainphysics.PoseTweak;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.TrainLength;
import com.rallarel.loconautics.trainphysics.door.TrainDoorsAccessor;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.TrackAhead;
import com.rallarel.loconautics.trainphysics.signal.TrainSignalAccessor;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.StationLanding;
import com.rallarel.loconautics.trainphysics.station.TrainStations;
import com.rallarel.loconautics.trainphysics.storage.CarriageStorage;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.NotAttachedException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * As a CcEvents.Target, watchedTrain reports the train this axle currently resolves to, and queue
 * fans an event out to every attached computer.
 */
public class LoconauticsTrainPeripheral implements IPeripheral, CcEvents.Target {

	/**
	 * One peripheral per axle block entity, so repeated lookups share one attached set and one set
	 * of frequency links. The keys are weak and the values are WeakReferences because each
	 * peripheral holds its axle strongly. A strong value would keep its own key reachable, and the
	 * entry could never be dropped.
	 */
	private static final Map<BearingAxleBlockEntity, WeakReference<LoconauticsTrainPeripheral>> CACHE = new WeakHashMap<>();

	private final BearingAxleBlockEntity axle;
	/**
	 * Keyed by the slot name Lua chooses. Each entry is a receiver and transmitter pair already
	 * added to the link network, so anything that drops an entry must remove both links from the
	 * network first.
	 */
	private final Map<String, FrequencySlot> frequencyLinks = new HashMap<>();
	/**
	 * Computers currently attached. The peripheral stays registered with CcEvents while this set
	 * is non-empty.
	 */
	private final Set<IComputerAccess> attached = new HashSet<>();

	/**
	 * Id of the train this peripheral last claimed control of. It is kept apart from the resolved
	 * train so releaseEverything can still release it after the axle stops resolving to that
	 * train.
	 */
	private UUID claimedTrain;

	/**
	 * Largest gap in blocks allowed between a parkAtCoord coordinate and the nearest point on a
	 * rail; a target whose nearest rail is 3 blocks away is refused.
	 */
	private static final double ON_TRACK_REACH = 1.5;

	/**
	 * Distance along a curved edge between samples in nearestOnCurve. A 10 block curve is checked
	 * at its start and then at 40 more points.
	 */
	private static final double CURVE_SAMPLE_STEP = 0.25;

	private LoconauticsTrainPeripheral(BearingAxleBlockEntity axle) {
		this.axle = axle;
	}

	/**
	 * Returns the cached peripheral when its weak reference still holds one. Otherwise it builds a
	 * new one and caches it, so callers always get the same object for a live axle.
	 */
	public static LoconauticsTrainPeripheral of(BearingAxleBlockEntity axle) {
		WeakReference<LoconauticsTrainPeripheral> ref = CACHE.get(axle);
		LoconauticsTrainPeripheral peripheral = ref == null ? null : ref.get();
		if (peripheral == null) {
			peripheral = new LoconauticsTrainPeripheral(axle);
			CACHE.put(axle, new WeakReference<>(peripheral));
		}
		return peripheral;
	}

	@Override
	public String getType() {
		return "loconautics:bearing_axle";
	}

	@Override
	public boolean equals(IPeripheral other) {
		// Two peripherals are equal only when they wrap the very same block entity instance,
		// matching the one-per-axle cache.
		return other instanceof LoconauticsTrainPeripheral p && p.axle == axle;
	}

	@Override
	public void attach(IComputerAccess computer) {
		// Every attach registers again; only the detach that empties the set unregisters.
		attached.add(computer);
		CcEvents.register(this);
	}

	@Override
	public void detach(IComputerAccess computer) {
		attached.remove(computer);
		// With no computer left, the peripheral stops receiving events and gives up every control
		// claim and frequency link, so the train does not stay under computer control with nobody
		// driving it.
		if (attached.isEmpty()) {
			CcEvents.unregister(this);
			releaseEverything();
		}
	}

	@Override
	public UUID watchedTrain() {
		return trainIdOrNull();
	}

	@Override
	public void queue(String event, Object[] arguments) {
		// Iterates over a copy because a computer that turns out to be gone is removed from
		// attached inside the loop, which would break iteration over the live HashSet.
		for (IComputerAccess computer : List.copyOf(attached)) {
			try {
				computer.queueEvent(event, arguments);
			} catch (NotAttachedException gone) {

				// The computer detached without a detach call reaching this peripheral, so it is
				// dropped here and later events skip it.
				attached.remove(computer);
			}
		}
	}

	/**
	 * Removes both links of every frequency slot from the network and forgets them. It then
	 * releases control of the train the axle resolves to now and of the remembered claimedTrain;
	 * these can differ, or the first can be null, after the carriage moves or is unassembled.
	 * Lua's release() and the last detach both end here.
	 */
	public void releaseEverything() {

		for (FrequencySlot slot : frequencyLinks.values()) {
			slot.receiver().removeFromNetwork();
			slot.transmitter().removeFromNetwork();
		}
		frequencyLinks.clear();

		UUID id = trainIdOrNull();
		// Records which ids are about to be released and whether the resolved train was still
		// held, before the release changes that.
		LoconauticsConstants.LOGGER.info("[ccsteer] release resolved={} claimed={} held={}",
				id, claimedTrain, id != null && CcControl.held(id));
		if (id != null) CcControl.release(id);
		if (claimedTrain != null) {
			CcControl.release(claimedTrain);
			claimedTrain = null;
		}
	}

	@Nullable
	UUID trainIdOrNull() {
		try {
			return train().id();
		} catch (LuaException ignored) {
			return null;
		}
	}

	/**
	 * Resolves the live train in four steps: the axle's level, Sable's sub level container for it,
	 * the sub level containing the axle's position, and the train registered for that sub level
	 * id. Each missing step throws a LuaException that tells the Lua user what to do. The cast
	 * assumes the axle lives in a server level.
	 */
	private SableTrain train() throws LuaException {
		ServerLevel level = (ServerLevel) axle.getLevel();
		if (level == null) {
			throw new LuaException("the bearing axle is not loaded in any level");
		}

		ServerSubLevelContainer container =
				SubLevelContainer.getContainer(level);
		if (container == null) {
			throw new LuaException("this level has no sub levels, Sable is not tracking anything here");
		}

		SubLevel sub = Sable.HELPER.getContaining(level, axle.getBlockPos());
		if (sub == null) {
			throw new LuaException("the bearing axle is not in a sub level, the carriage has to be assembled");
		}

		UUID subId = sub.getUniqueId();

		SableTrain train = SableTrainRegistry.bySubLevel(subId);
		if (train == null) {
			throw new LuaException("this carriage is not on rails as a train, place it on a track first");
		}
		return train;
	}

	/**
	 * Throws exactly what train() throws when there is no live train, and discards the train when
	 * there is one.
	 */
	void requireLive() throws LuaException {
		train();
	}

	@Nullable
	private SableScheduleRuntime schedule(SableTrain train) {
		return SableScheduleRuntime.forConsist(train);
	}

	@Nullable
	private ServerSubLevel resolveSubLevel(SableTrain train) {
		// Looks the carriage's sub level up again by id. Callers that need it throw "sub level not
		// available" on null.
		return SubLevelData.resolve(train.level(), train.car().subLevelId());
	}

	@LuaFunction(mainThread = true)
	public String getId() throws LuaException {
		return train().id().toString();
	}

	@LuaFunction(mainThread = true)
	public String getName() throws LuaException {
		SableTrain train = train();
		return SableTrainSpawner.trainName(train.level(), train);
	}

	@LuaFunction(mainThread = true)
	public void setName(String name) throws LuaException {
		SableTrain train = train();
		// A nil name from Lua is stored as an empty string.
		SableTrainSpawner.nameConsist(train.level(), train, name == null ? "" : name);
	}

	@LuaFunction(mainThread = true)
	public int getCarriageCount() throws LuaException {
		SableTrain train = train();
		// Counts the carriages of the whole consist, not just the one carrying this axle.
		return ConsistAccess.carriages(train.level(), train.car().subLevelId()).size();
	}

	@LuaFunction(mainThread = true)
	public double getSpeed() throws LuaException {
		return train().speed();
	}

	@LuaFunction(mainThread = true)
	public double getTargetSpeed() throws LuaException {
		return train().targetSpeed();
	}

	@LuaFunction(mainThread = true)
	public double getAccel() throws LuaException {
		return train().measuredAccel();
	}

	@LuaFunction(mainThread = true)
	public double getAccelLimit() throws LuaException {
		SableTrain train = train();
		// Writes a one-line snapshot of the values that bear on acceleration to the server log on
		// every call, then returns only the limit.
		LoconauticsConstants.LOGGER.info("[ccaccel] limit={} speed={} target={} hold={} braked={} derailed={} physics={} mass={}",
				train.accel(), train.speed(), train.targetSpeed(), train.brakeHold(),
				train.isBraked(), train.isDerailed(), train.isPhysics(),
				TrainConsist.totalMass(train.level(), train.car().subLevelId()));
		return train.accel();
	}

	@LuaFunction(mainThread = true)
	public double getMass() throws LuaException {
		SableTrain train = train();
		return TrainConsist.totalMass(train.level(), train.car().subLevelId());
	}

	@LuaFunction(mainThread = true)
	public double getStressRatio() throws LuaException {
		// Reads the axle's kinetic network directly, so it works even when the carriage is not a
		// train.
		return axle.getNetworkStressRatio();
	}

	@LuaFunction(mainThread = true)
	public double getSlopeAngle() throws LuaException {
		// Unsigned slope, already rounded to hundredths by getPitch: a pitch of -4.25 reads 4.25.
		// getSlope gives the signed version.
		return Math.abs(getPitch());
	}

	@LuaFunction(mainThread = true)
	public boolean isPowered() throws LuaException {
		return train().isPowered();
	}

	@LuaFunction(mainThread = true)
	public boolean isRailed() throws LuaException {

		// The exact inverse of isDerailed.
		return !train().isDerailed();
	}

	@LuaFunction(mainThread = true)
	public boolean isDerailed() throws LuaException {
		return train().isDerailed();
	}

	@LuaFunction(mainThread = true)
	public boolean isBraked() throws LuaException {
		return train().isBraked();
	}

	@LuaFunction(mainThread = true)
	public boolean isBrakeHard() throws LuaException {
		return train().brakeHard();
	}

	@LuaFunction(mainThread = true)
	public boolean isScheduleHeld() throws LuaException {
		return train().scheduleHold();
	}

	@LuaFunction(mainThread = true)
	public int getSteerInput() throws LuaException {

		// A steer value set by the computer takes precedence; without a control, or with no steer
		// set on it, the axle's own steer input is reported.
		CcControl control = CcControl.get(train().id());
		Integer steer = control == null ? null : control.steer();
		return steer != null ? steer : axle.getSteerInput();
	}

	@LuaFunction(mainThread = true)
	public boolean isAtStation() throws LuaException {
		return train().isAtStation();
	}

	@LuaFunction(mainThread = true)
	public String getStationState() throws LuaException {

		// A switch expression over the enum with no default, so adding a state without a string
		// here fails to compile.
		return switch (train().stationState()) {
			case RUNNING -> "running";
			case STOPPING -> "stopping";
			case STOPPED -> "stopped";
			case DEPARTING -> "departing";
		};
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public String getStationName() throws LuaException {
		SableTrain train = train();
		// A station the train is stopped at takes precedence over the current station; nil when
		// neither is set.
		GlobalStation s = train.atStation() != null ? train.atStation() : train.currentStation();
		return s != null ? s.name : null;
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public String getTargetStationName() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		if (rt == null) return null;
		GlobalStation t = rt.targetStation();
		return t != null ? t.name : null;
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToStation(IArguments args) throws LuaException {
		SableTrain train = train();
		// Nil or an empty name means the nearest reachable station. A named station must be on the
		// nose's track graph, and an unreachable one throws rather than returning nil.
		String stationName = args.optString(0).orElse(null);
		if (stationName == null || stationName.isEmpty()) {
			return nearestStationDistance(train);
		}
		GlobalStation target = findStation(stationName);
		return pathDistance(train, SchedulePlanner.locationOf(noseGraph(train), target));
	}

	@Nullable
	private Double nearestStationDistance(SableTrain train) throws LuaException {

		TrackGraph graph = noseGraph(train);
		Double best = null;

		for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
			Double distance;
			try {
				distance = pathDistance(train, SchedulePlanner.locationOf(graph, station));
			} catch (LuaException unreachable) {
				continue;
			}
			if (distance != null && (best == null || distance < best)) best = distance;
		}
		return best;
	}

	@LuaFunction(mainThread = true)
	public int getDwellTicks() throws LuaException {
		return train().dwellTicks();
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getGapToRed() throws LuaException {
		// The accessor signals "no red signal ahead" with NaN, which reaches Lua as nil.
		double gap = TrainSignalAccessor.gapToRed(train());
		return Double.isNaN(gap) ? null : gap;
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getNextSignal() throws LuaException {
		TrainSignalAccessor.SignalAhead ahead = TrainSignalAccessor.nextSignal(train());
		return ahead == null ? null : CcNetwork.nextSignal(ahead);
	}

	@LuaFunction(mainThread = true)
	public boolean isHeldAtRed() throws LuaException {
		return TrainSignalAccessor.isHeldAtRed(train());
	}

	/** The shared look ahead report, within the optional range given at argument rangeIndex. */
	private TrackAhead.Report trackAhead(IArguments args, int rangeIndex) throws LuaException {
		// The range argument is read at the given index so that functions with a leading argument
		// can place it second.
		return TrackAhead.scan(train(), CcTrackAhead.range(args, rangeIndex));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public String getTrackType() throws LuaException {
		// A one block scan is enough to learn what the train is standing on; nil when the scan
		// gives no report.
		TrackAhead.Report report = TrackAhead.scan(train(), 1.0);
		return report == null ? null : CcTrackAhead.typeOf(report.startHost());
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public String getTrackSubLevelId() throws LuaException {
		TrackAhead.Report report = TrackAhead.scan(train(), 1.0);
		// Nil when there is no report or the starting track has no host; otherwise the host's id
		// as a string.
		return report == null || report.startHost() == null ? null : report.startHost().toString();
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getTrackEnd(IArguments args) throws LuaException {
		return CcTrackAhead.end(trackAhead(args, 0));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToTrackEnd(IArguments args) throws LuaException {
		// Reuses getTrackEnd, so the same optional range argument applies and nil propagates when
		// no end is found.
		return CcTrackAhead.distance(getTrackEnd(args));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getNextCurve(IArguments args) throws LuaException {
		TrackAhead.Report report = trackAhead(args, 0);
		return report == null ? null : CcTrackAhead.curve(TrackAhead.nextCurve(report));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToCurve(IArguments args) throws LuaException {
		return CcTrackAhead.distance(getNextCurve(args));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getSlopeAhead(IArguments args) throws LuaException {
		// Distance is required and limited to 0 through 1024 blocks. The scan covers at least one
		// block so that a distance of 0 or 0.4 still gets a report, and the slope is then sampled
		// at the exact distance asked for.
		double distance = args.getDouble(0);
		if (distance < 0.0 || distance > 1024.0) {
			throw new LuaException("distance must be between 0 and 1024 blocks");
		}

		TrackAhead.Report report = TrackAhead.scan(train(), Math.max(distance, 1.0));
		Double slope = report == null ? null : TrackAhead.slopeAt(report, distance);
		return slope == null ? null : hundredths(slope);
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getNextSlopeChange(IArguments args) throws LuaException {
		// minDelta is argument 0 with a default, which pushes the optional scan range to argument
		// 1. Zero or negative deltas are refused.
		double minDelta = args.optDouble(0).orElse(TrackAhead.DEFAULT_SLOPE_DELTA);
		if (minDelta <= 0.0) throw new LuaException("minDelta must be above 0 degrees");

		TrackAhead.Report report = trackAhead(args, 1);
		return report == null ? null : CcTrackAhead.slopeChange(TrackAhead.nextSlopeChange(report, minDelta));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToSlopeChange(IArguments args) throws LuaException {
		return CcTrackAhead.distance(getNextSlopeChange(args));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getNextTrackChange(IArguments args) throws LuaException {
		TrackAhead.Report report = trackAhead(args, 0);
		// Reports the first change of any kind; the two functions below ask for the next change
		// onto sub level track (true) or onto world track (false).
		return report == null ? null : CcTrackAhead.change(TrackAhead.firstChange(report));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getNextSubLevelTrack(IArguments args) throws LuaException {
		TrackAhead.Report report = trackAhead(args, 0);
		return report == null ? null : CcTrackAhead.change(TrackAhead.nextChange(report, true));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToSubLevelTrack(IArguments args) throws LuaException {
		return CcTrackAhead.distance(getNextSubLevelTrack(args));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Map<String, Object> getNextWorldTrack(IArguments args) throws LuaException {
		TrackAhead.Report report = trackAhead(args, 0);
		return report == null ? null : CcTrackAhead.change(TrackAhead.nextChange(report, false));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToWorldTrack(IArguments args) throws LuaException {
		return CcTrackAhead.distance(getNextWorldTrack(args));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public Double getDisToSignal(IArguments args) throws LuaException {
		SableTrain train = train();
		// Nil or empty state means the nearest signal of any state, "red" means the nearest red
		// one, and any other string throws. NaN from either accessor reaches Lua as nil.
		String state = args.optString(0).orElse(null);
		double gap;
		if (state == null || state.isEmpty()) {
			gap = TrainSignalAccessor.gapToAnySignal(train);
		} else if (state.equals("red")) {
			gap = TrainSignalAccessor.gapToRed(train);
		} else {
			throw new LuaException("state must be \"red\" or omitted for any signal");
		}
		return Double.isNaN(gap) ? null : gap;
	}

	@LuaFunction(mainThread = true)
	public boolean doorsOpen() throws LuaException {
		return train().doorsOpen();
	}

	@LuaFunction(mainThread = true)
	public void setDoors(boolean open) throws LuaException {
		SableTrain train = train();
		// Claims control and records the requested door state on it, then applies the doors to the
		// train right away instead of waiting for the control to act.
		control(train).setDoors(open);

		TrainDoorsAccessor.setDoors(train, open);
	}

	@LuaFunction(mainThread = true)
	public void releaseDoors() throws LuaException {
		// Drops the door state recorded on the control without claiming one. Does nothing when no
		// control exists.
		CcControl control = CcControl.get(train().id());
		if (control != null) control.setDoors(null);
	}

	@LuaFunction(mainThread = true)
	public double getYaw() throws LuaException {
		// Yaw of the rail orientation measured against the axle's facing, rounded to two decimals.
		return hundredths(SubLevelData.yawDeg(railOrientation(), axleForward()));
	}

	@LuaFunction(mainThread = true)
	public Map<String, Object> getWheelLift() throws LuaException {
		SableTrain train = train();
		ServerSubLevel sub = resolveSubLevel(train);
		CarriageRoll.Roll roll = CarriageRoll.rollOf(sub);
		Map<String, Object> out = new HashMap<>();
		// Every angle, torque and wheel count reads 0 unless the carriage is rolling. The lock
		// reads "none" only when no roll data exists at all, and holdDegrees is reported whatever
		// the state.
		boolean rolling = roll != null && roll.rolling;

		out.put("rolling", rolling);
		out.put("lock", roll == null ? "none" : roll.lock);

		out.put("rollDegrees", rolling ? hundredths(Math.toDegrees(roll.phi)) : 0D);
		out.put("tipDegrees", rolling ? hundredths(Math.toDegrees(roll.tip)) : 0D);
		out.put("ungluesAtDegrees", rolling ? hundredths(Math.toDegrees(roll.unglue)) : 0D);

		out.put("liftDegrees", rolling ? hundredths(Math.abs(Math.toDegrees(roll.phi))) : 0D);
		out.put("holdDegrees", hundredths(Math.toDegrees(CarriageRoll.holdAngle())));
		out.put("predictedLiftDegrees",
				rolling ? hundredths(Math.toDegrees(roll.predicted)) : 0D);

		// "none" when not rolling or when the roll is under 0.001 radians; otherwise leansRight
		// decides the side from the sign of the roll.
		out.put("side", rolling && !(Math.abs(roll.phi) < 0.001)
				? leansRight(train, sub, roll.phi) ? "right" : "left" : "none");
		out.put("suspensionDegrees",
				rolling ? hundredths(Math.toDegrees(roll.suspension)) : 0D);
		out.put("couplerTorque", rolling ? hundredths(roll.couplerTorque) : 0D);
		out.put("couplerTwistDegrees",
				rolling ? hundredths(Math.toDegrees(roll.couplerTwist)) : 0D);
		out.put("liftedWheels", rolling ? roll.lifted : 0);
		out.put("wheels", rolling ? roll.y.length : 0);
		return out;
	}

	/**
	 * Flips the sign convention of phi when the axle's nose points against the bogey reference
	 * chord, judged by a negative dot product with ref[1]. So phi > 0 reads right for a nose along
	 * the chord and left for one against it. Without a nose, sub level or reference no flip is
	 * applied.
	 */
	private static boolean leansRight(SableTrain train, ServerSubLevel sub, double phi) {
		Vec3 nose = SableTrainDriver.axleNose(train);
		Vector3d[] ref = nose == null || sub == null
				? null : TrainRailAdvance.bogeyReference(sub, train.car());
		boolean facesAgainstChord = ref != null &&
				nose.x * ref[1].x + nose.y * ref[1].y + nose.z * ref[1].z < 0;
		return (phi > 0) != facesAgainstChord;
	}

	@LuaFunction(mainThread = true)
	public double getPitch() throws LuaException {
		return hundredths(SubLevelData.pitchDeg(railOrientation(), axleForward()));
	}

	@LuaFunction(mainThread = true)
	public double getRoll() throws LuaException {
		return hundredths(SubLevelData.rollDeg(railOrientation(), axleForward()));
	}

	/** The cart orientation without the body pose tweak, so readings follow the rails. */
	private Quaterniond railOrientation() throws LuaException {
		SableTrain train = train();
		ServerSubLevel sub = resolveSubLevel(train);
		if (sub == null) throw new LuaException("sub level not available");

		RailCarriage rail = train.car().carriage();
		// Multiplying by the inverse tweak removes the body pose offset the Lua body setters
		// apply, so yaw, pitch and roll report the cart on the rails rather than the posed body.
		Quaterniond tweak = train.poseTweak().local(rail == null ? null : rail.referenceForward());
		return new Quaterniond(SubLevelData.orientation(sub)).mul(tweak.invert());
	}

	/** Horizontal forward of the axle block, the facing every yaw, pitch and roll reading uses. */
	private Vector3d axleForward() {
		Direction front = BearingAxleBlock.front(axle.getBlockState());
		// The vertical component is zero, so the facing stays horizontal whatever the block state.
		return new Vector3d(front.getStepX(), 0, front.getStepZ());
	}

	/**
	 * Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and returns 3.14.
	 */
	private static double hundredths(double degrees) {
		return Math.round(degrees * 100D) / 100D;
	}

	@LuaFunction(mainThread = true)
	public boolean isUpright(double minDot) throws LuaException {
		ServerSubLevel sub = resolveSubLevel(train());
		if (sub == null) throw new LuaException("sub level not available");

		return SubLevelData.isUpright(sub, minDot);
	}

	@LuaFunction(mainThread = true)
	public double getBodyRoll() throws LuaException {
		return train().poseTweak().targetRoll();
	}

	@LuaFunction(mainThread = true)
	public void setBodyRoll(double degrees) throws LuaException {
		// Roll, pitch and yaw targets accept -360 to 360 degrees; values outside that throw before
		// the pose tweak is touched.
		train().poseTweak().setRoll(bodyAngle("roll", degrees));
	}

	@LuaFunction(mainThread = true)
	public double getBodyPitch() throws LuaException {
		return train().poseTweak().targetPitch();
	}

	@LuaFunction(mainThread = true)
	public void setBodyPitch(double degrees) throws LuaException {
		train().poseTweak().setPitch(bodyAngle("pitch", degrees));
	}

	@LuaFunction(mainThread = true)
	public double getBodyYaw() throws LuaException {
		return train().poseTweak().targetYaw();
	}

	@LuaFunction(mainThread = true)
	public void setBodyYaw(double degrees) throws LuaException {
		train().poseTweak().setYaw(bodyAngle("yaw", degrees));
	}

	@LuaFunction(mainThread = true)
	public double getBodyX() throws LuaException {
		return train().poseTweak().targetX();
	}

	@LuaFunction(mainThread = true)
	public void setBodyX(double blocks) throws LuaException {
		PoseTweak tweak = train().poseTweak();
		// Only the x offset changes; y and z are re-sent as their current targets because
		// setOffset takes all three.
		tweak.setOffset(bodyOffset("x", blocks), tweak.targetY(), tweak.targetZ());
	}

	@LuaFunction(mainThread = true)
	public double getBodyY() throws LuaException {
		return train().poseTweak().targetY();
	}

	@LuaFunction(mainThread = true)
	public void setBodyY(double blocks) throws LuaException {
		PoseTweak tweak = train().poseTweak();
		tweak.setOffset(tweak.targetX(), bodyOffset("y", blocks), tweak.targetZ());
	}

	@LuaFunction(mainThread = true)
	public double getBodyZ() throws LuaException {
		return train().poseTweak().targetZ();
	}

	@LuaFunction(mainThread = true)
	public void setBodyZ(double blocks) throws LuaException {
		PoseTweak tweak = train().poseTweak();
		tweak.setOffset(tweak.targetX(), tweak.targetY(), bodyOffset("z", blocks));
	}

	@LuaFunction(mainThread = true)
	public void setBodyOffset(double x, double y, double z) throws LuaException {
		// All three offsets are validated before setOffset runs, so one bad component leaves the
		// pose unchanged.
		train().poseTweak().setOffset(bodyOffset("x", x), bodyOffset("y", y), bodyOffset("z", z));
	}

	@LuaFunction(mainThread = true)
	public void setBodyLerpSpeed(double speed) throws LuaException {
		// The lerp speed must lie between 0 and 1 inclusive.
		train().poseTweak().setLerpSpeed(bodyRange("speed", speed, 0D, 1D));
	}

	private static double bodyAngle(String name, double degrees) throws LuaException {
		return bodyRange(name, degrees, -360D, 360D);
	}

	private static double bodyOffset(String name, double blocks) throws LuaException {
		return bodyRange(name, blocks, -32D, 32D);
	}

	/**
	 * NaN is checked first because every comparison with NaN is false, so NaN would pass the range
	 * test. Infinities would fail the range test anyway, but they get the clearer message here.
	 */
	private static double bodyRange(String name, double value, double min, double max) throws LuaException {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new LuaException(name + " must be a real number");
		}
		if (value < min || value > max) {
			throw new LuaException(name + " must be between " + trim(min) + " and " + trim(max));
		}
		return value;
	}

	private static String trim(double value) {
		// Prints whole numbers without a decimal part for error messages: 32.0 prints as "32" and
		// 0.5 as "0.5".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	@LuaFunction(mainThread = true)
	public double getBodyLerpSpeed() throws LuaException {
		return train().poseTweak().lerpSpeed();
	}

	@LuaFunction(mainThread = true)
	public boolean isBodySettled() throws LuaException {
		return train().poseTweak().isSettled();
	}

	@LuaFunction(mainThread = true)
	public void resetBody() throws LuaException {
		train().poseTweak().reset();
	}

	@LuaFunction(mainThread = true)
	public Map<String, Double> getVelocity() throws LuaException {
		ServerSubLevel sub = resolveSubLevel(train());
		if (sub == null) throw new LuaException("sub level not available");
		Vector3d vel = SubLevelData.linearVelocity(sub);
		// A null velocity is reported as an error rather than as zeros.
		if (vel == null) throw new LuaException("velocity not available, body may not be simulated");
		return Map.of("x", vel.x, "y", vel.y, "z", vel.z);
	}

	@LuaFunction(mainThread = true)
	public Map<String, Double> getWorldPos() throws LuaException {
		ServerSubLevel sub = resolveSubLevel(train());
		if (sub == null) throw new LuaException("sub level not available");

		Vector3d pos = SubLevelData.position(sub);
		return Map.of("x", pos.x, "y", pos.y, "z", pos.z);
	}

	@LuaFunction(mainThread = true)
	public List<Map<String, Double>> getWorldPosOf(String blockId) throws LuaException {
		SableTrain train = train();
		List<Map<String, Double>> results = new ArrayList<>();

		for (UUID id : ConsistAccess.carriages(train.level(), train.car().subLevelId())) {
			ServerSubLevel sub = SubLevelData.resolve(train.level(), id);
			if (sub == null) continue;
			for (BlockEntity be : SubLevelBlocks.blockEntities(sub)) {
				String beId = BuiltInRegistries.BLOCK.getKey(
						be.getBlockState().getBlock()).toString();
				if (!beId.equals(blockId)) continue;

				Vector3d world = SubLevelData.worldOfBlock(sub, be.getBlockPos());
				results.add(Map.of("x", world.x, "y", world.y, "z", world.z));
			}
		}
		return results;
	}

	@LuaFunction(mainThread = true)
	public Map<String, Object> getDrivetrain() throws LuaException {
		// Checks the drivetrain from the axle's position, so it needs no live train.
		return CcDrivetrain.report(CcDrivetrain.check(axle.getLevel(), axle.getBlockPos()));
	}

	@LuaFunction(mainThread = true)
	public TransmissionPeripheral getTransmission() throws LuaException {
		LocomotiveHardware.Drivetrain drivetrain = CcDrivetrain.check(axle.getLevel(), axle.getBlockPos());
		// Without a transmission the problem the drivetrain check found becomes the error message.
		if (drivetrain.transmission() == null) throw new LuaException(CcDrivetrain.describe(drivetrain.problem()));

		return TransmissionPeripheral.of(drivetrain.transmission());
	}

	@LuaFunction(mainThread = true)
	public double getTargetRpm() throws LuaException {
		// Throws the same error as getTransmission when the axle has no transmission.
		return getTransmission().getTargetRpm();
	}

	/** Throws when the axle has no working drivetrain behind it. */
	private void requireDrivetrain() throws LuaException {
		CcDrivetrain.require(axle.getLevel(), axle.getBlockPos());
	}

	@LuaFunction(mainThread = true)
	public void setManualControl(boolean enabled) throws LuaException {
		SableTrain train = train();
		if (enabled) {

			requireDrivetrain();
			claimedTrain = train.id();
			CcControl.claimClean(train.id()).setTargetSpeed(train.targetSpeed());
			TrainAdvancements.aiTakeover(train);
		} else {
			CcControl.release(train.id());
		}
	}

	@LuaFunction(mainThread = true)
	public void release() throws LuaException {
		releaseEverything();
	}

	@LuaFunction(mainThread = true)
	public boolean isManualControl() throws LuaException {
		return CcControl.held(train().id());
	}

	@LuaFunction(mainThread = true)
	public void setTargetSpeed(double speed) throws LuaException {
		SableTrain train = train();
		// Manual control is checked before the drivetrain, so a train without a claim reports the
		// missing claim first. The speed itself is not range checked.
		CcControl control = held(train);
		requireDrivetrain();
		control.setTargetSpeed(speed);
	}

	@LuaFunction(mainThread = true)
	public void setAccel(double accel) throws LuaException {
		// The sign is dropped: -0.5 becomes 0.5.
		held(train()).setAccel(Math.abs(accel));
	}

	@LuaFunction(mainThread = true)
	public void setBrakeScale(double scale) throws LuaException {
		// The scale must lie between 0 and 1 inclusive.
		if (scale < 0 || scale > 1) throw new LuaException("brake scale must be 0 to 1");
		held(train()).setBrakeScale(scale);
	}

	@LuaFunction(mainThread = true)
	public int stop(IArguments args) throws LuaException {
		SableTrain train = train();
		// Uses control(), which claims the train, so stopping works without setManualControl. The
		// optional boolean argument is passed through, and NaN means no set stopping distance.
		return control(train).stopAt(train, args.optBoolean(0).orElse(false), Double.NaN);
	}

	@LuaFunction(mainThread = true)
	public int stopIn(IArguments args) throws LuaException {
		double distance = args.getDouble(0);
		// The negated test also rejects NaN, not just zero and negatives.
		if (!(distance > 0)) throw new LuaException("distance must be more than 0 blocks");

		SableTrain train = train();
		return control(train).stopAt(train, false, distance);
	}

	@LuaFunction(mainThread = true)
	public boolean isStopping() throws LuaException {
		CcControl control = CcControl.get(train().id());
		return control != null && control.isStopping();
	}

	@LuaFunction(mainThread = true)
	public double getBrakingDistance() throws LuaException {
		SableTrain train = train();
		// Stopping distance under constant service deceleration, v² / 2a: speed 10 with
		// deceleration 2 gives 100 / 4 = 25, in the train's own units. Direction of travel does
		// not matter because the speed is taken as absolute.
		double speed = Math.abs(train.speed());
		return speed * speed / (2 * StationLanding.decelerationFor(train));
	}

	@LuaFunction(mainThread = true)
	public double getEmergencyBrakingDistance() throws LuaException {
		return StationLanding.hardStopDistance(train());
	}

	@LuaFunction(mainThread = true)
	public double getServiceDecel() throws LuaException {
		return StationLanding.decelerationFor(train());
	}

	@LuaFunction(mainThread = true)
	public double getEmergencyDecel() throws LuaException {
		return StationLanding.emergencyDecel();
	}

	@LuaFunction(mainThread = true)
	public double getSlope() throws LuaException {
		// Signed relative to travel: with pitch 3.5 the result is -3.5 moving forward and 3.5
		// moving backward. A stationary train counts as moving forward.
		double direction = train().speed() < -0.0001 ? -1 : 1;
		return -getPitch() * direction;
	}

	@LuaFunction(mainThread = true)
	public void steer(int dir) throws LuaException {
		// Only -1, 0 and 1 are accepted, and the call needs an existing manual control.
		if (dir < -1 || dir > 1) throw new LuaException("steer dir must be -1, 0, or 1");

		LoconauticsConstants.LOGGER.info("[ccsteer] steer {} on {}", dir, trainIdOrNull());
		held(train()).setSteer(dir);
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public String getScheduleState() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		if (rt == null) return null;
		return switch (rt.state) {
			case PRE_TRANSIT -> "pre_transit";
			case IN_TRANSIT -> "in_transit";
			case TURNTABLE -> "turntable";
			case POST_TRANSIT -> "post_transit";
		};
	}

	@LuaFunction(mainThread = true)
	public int getScheduleEntry() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		// Lua sees entries counted from 1, so internal entry 0 reads 1. 0 means there is no
		// schedule runtime.
		return rt == null ? 0 : rt.currentEntry + 1;
	}

	@LuaFunction(mainThread = true)
	public int getScheduleSize() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		if (rt == null || rt.schedule == null) return 0;
		return rt.schedule.entries.size();
	}

	@LuaFunction(mainThread = true)
	public double getRemainingToTarget() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		// -1 stands for "no schedule runtime" since a real remaining distance is never asked for
		// then.
		return rt == null ? -1 : rt.remainingToTarget();
	}

	@LuaFunction(mainThread = true)
	public boolean isPaused() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		return rt != null && rt.paused;
	}

	@LuaFunction(mainThread = true)
	public boolean isCompleted() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		return rt != null && rt.completed;
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public String getHeldReason() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		return rt == null ? null : rt.heldReason();
	}

	@LuaFunction(mainThread = true)
	public void setSchedule(IArguments args) throws LuaException {
		Map<?, ?> table = args.getTable(0);
		SableTrain train = train();
		ServerSubLevel sub = resolveSubLevel(train);
		if (sub == null) throw new LuaException("sub level not available");

		AnalogControllerBlockEntity controller = SubLevelBlocks.find(sub, AnalogControllerBlockEntity.class);
		if (controller == null) {
			throw new LuaException("this cart has no analog controller, a schedule has nothing to drive");
		}

		LocomotiveHardware.Result hardware = LocomotiveHardware.validate(sub, controller);
		if (!hardware.ok()) throw new LuaException(hardware.messageKey());

		Schedule schedule = CcSchedule.fromLua(train.level().registryAccess(), table);

		UUID key = SableScheduleRuntime.consistKey(train.id());
		ScheduleProgressStore.get(train.level().getServer())
			.putSchedule(key, schedule.write(train.level().registryAccess()));
		SableScheduleRuntime.assign(key, schedule);
	}

	@LuaFunction(mainThread = true)
	public Map<String, Object> getSchedule() throws LuaException {
		SableScheduleRuntime rt = schedule(train());
		if (rt == null || rt.schedule == null) {
			throw new LuaException("this train has no schedule, call setSchedule first");
		}
		return CcSchedule.toLua(rt.schedule);
	}

	@LuaFunction(mainThread = true)
	public void clearSchedule() throws LuaException {
		SableTrain train = train();

		UUID key = SableScheduleRuntime.consistKey(train.id());
		// Clears the running schedule and its stored copy under the same key, so it does not come
		// back from the store.
		SableScheduleRuntime.clear(key);
		ScheduleProgressStore.get(train.level().getServer()).remove(key);
	}

	@LuaFunction(mainThread = true)
	public void pauseSchedule() throws LuaException {
		// Throws when there is no schedule instead of silently doing nothing.
		running(train()).paused = true;
	}

	@LuaFunction(mainThread = true)
	public void resumeSchedule() throws LuaException {
		SableScheduleRuntime rt = running(train());
		rt.paused = false;
		// Resuming also moves the runtime back to PRE_TRANSIT, so the train plans its next leg
		// again rather than continuing from the state it was paused in.
		rt.state = SableScheduleRuntime.State.PRE_TRANSIT;
	}

	@LuaFunction(mainThread = true)
	public Double getDisToCoord(double x, double y, double z) throws LuaException {
		SableTrain train = train();
		EdgeTarget target = nearestEdgeTarget(noseGraph(train), x, y, z);
		return pathDistance(train, target.location());
	}

	@LuaFunction(mainThread = true)
	public List<String> getStepsToStation(String stationName) throws LuaException {
		SableTrain train = train();
		GlobalStation target = findStation(stationName);
		Couple<TrackNode> nodes = stationNodes(train, target);
		return stepsTo(train, nodes.getFirst(), nodes.getSecond());
	}

	@LuaFunction(mainThread = true)
	public List<String> getStepsToCoord(double x, double y, double z) throws LuaException {
		SableTrain train = train();
		Couple<TrackNode> target = nearestEdgeNodes(noseGraph(train), x, y, z);
		return stepsTo(train, target.getFirst(), target.getSecond());
	}

	@LuaFunction(mainThread = true)
	public boolean parkAtStation(String stationName) throws LuaException {
		SableTrain train = train();
		requireDrivetrain();
		GlobalStation station = findStation(stationName);
		TrackGraph graph = noseGraph(train);
		SchedulePath path = SchedulePlanner.planTo(
				graph, nosePoint(train), SchedulePlanner.locationOf(graph, station), station, true);
		if (path == null) {
			throw new LuaException("no route from here to station \"" + stationName + "\", the track may be "
					+ "broken between the two or the station only takes trains from its other side");
		}
		control(train).parkAt(path, TrainStations.noseRail(train));
		return true;
	}

	@LuaFunction
	public MethodResult parkAtCoord(ILuaContext context, double x, double y, double z) throws LuaException {
		long taskId = context.issueMainThreadTask(() -> startParkAtCoord(x, y, z));
		return awaitTask(taskId);
	}

	private static MethodResult awaitTask(long taskId) {
		// A task_complete event carries the task id, a success flag and then the task's results or
		// its error message. Events for other task ids are waited through again.
		return MethodResult.pullEvent("task_complete", event -> {
			if (event.length < 3 || !(event[1] instanceof Number id) || id.longValue() != taskId) {
				return awaitTask(taskId);
			}

			if (!Boolean.TRUE.equals(event[2])) {
				throw new LuaException(event.length > 3 && event[3] != null
						? event[3].toString() : "park failed");
			}
			// On success the task's results are the train id and park id returned by
			// startParkAtCoord, which are needed to recognise the matching parked event.
			return awaitPark((String) event[3], ((Number) event[4]).intValue());
		});
	}

	private Object[] startParkAtCoord(double x, double y, double z) throws LuaException {
		SableTrain train = train();
		requireDrivetrain();
		TrackGraph graph = noseGraph(train);
		EdgeTarget target = nearestEdgeTarget(graph, x, y, z);
		// A coordinate whose nearest rail is more than ON_TRACK_REACH away is refused: a miss of
		// 3.2 blocks throws with "3 blocks away".
		if (target.miss() > ON_TRACK_REACH) {
			throw new LuaException("there is no track at " + trim(x) + ", " + trim(y)
					+ ", " + trim(z) + " on this train's track graph, the nearest rail is "
					+ Math.round(target.miss()) + " blocks away");
		}
		SchedulePath path = SchedulePlanner.planTo(
				graph, nosePoint(train), target.location(), null, false);
		if (path == null) {
			throw new LuaException("no route from here to the track nearest " + trim(x) + ", "
					+ trim(y) + ", " + trim(z) + ", the track may be broken between the two");
		}
		// The park id from the control is handed back so awaitPark can tell this request's
		// completion apart from others.
		int parkId = control(train).parkAt(path, TrainStations.noseRail(train));
		return new Object[] {train.id().toString(), parkId};
	}

	private static MethodResult awaitPark(String trainId, int parkId) {
		return MethodResult.pullEvent("train_parked", event -> {
			// A train_parked event carries the train id, a success flag and the park id. Only the
			// one matching both ids ends the wait, and its flag becomes the Lua result.
			boolean ours = event.length >= 4 && trainId.equals(event[1])
					&& event[3] instanceof Number id && id.intValue() == parkId;
			return ours ? MethodResult.of(Boolean.TRUE.equals(event[2]))
					: awaitPark(trainId, parkId);
		});
	}

	@LuaFunction(mainThread = true)
	public boolean isParking() throws LuaException {
		CcControl control = CcControl.get(train().id());
		return control != null && control.isParking();
	}

	@LuaFunction(mainThread = true)
	public int getItemCount(IArguments args) throws LuaException {
		// The whole-train readers pass -1 where the per-carriage readers pass the zero-based
		// carriage index; a nil or empty filter argument is treated as below.
		return countItems(train(), -1, args.optString(0).orElse(null));
	}

	@LuaFunction(mainThread = true)
	public Map<String, Integer> getItems() throws LuaException {
		return collectItems(train(), -1);
	}

	@LuaFunction(mainThread = true)
	public int getFluidAmount(IArguments args) throws LuaException {
		return countFluid(train(), -1, args.optString(0).orElse(null));
	}

	@LuaFunction(mainThread = true)
	public Map<String, Map<String, Integer>> getFluids() throws LuaException {
		return collectFluids(train(), -1);
	}

	@LuaFunction(mainThread = true)
	public int getCarriageItemCount(IArguments args) throws LuaException {
		return carriageItemCount(args.getInt(0), args.optString(1).orElse(null));
	}

	/**
	 * Takes the 1-based Lua index, checks the carriage exists and converts to the zero-based index
	 * ConsistAccess takes.
	 */
	int carriageItemCount(int index, @Nullable String filterId) throws LuaException {
		SableTrain train = train();
		requireCarriage(train, index);
		return countItems(train, index - 1, filterId);
	}

	@LuaFunction(mainThread = true)
	public Map<String, Integer> getCarriageItems(int index) throws LuaException {
		SableTrain train = train();
		requireCarriage(train, index);
		return collectItems(train, index - 1);
	}

	@LuaFunction(mainThread = true)
	public int getCarriageFluidAmount(IArguments args) throws LuaException {
		return carriageFluidAmount(args.getInt(0), args.optString(1).orElse(null));
	}

	int carriageFluidAmount(int index, @Nullable String filterId) throws LuaException {
		SableTrain train = train();
		requireCarriage(train, index);
		return countFluid(train, index - 1, filterId);
	}

	@LuaFunction(mainThread = true)
	public Map<String, Map<String, Integer>> getCarriageFluids(int index) throws LuaException {
		SableTrain train = train();
		requireCarriage(train, index);
		return collectFluids(train, index - 1);
	}

	@LuaFunction(mainThread = true)
	public int getCarriageItemCapacity(int index) throws LuaException {
		SableTrain train = train();
		ServerSubLevel sub = requireCarriage(train, index);
		int cap = 0;
		// Sums the slot limits, not the current contents: 27 slots limited to 64 each give 1728.
		for (IItemHandler h : CarriageStorage.items(sub)) {
			for (int slot = 0; slot < h.getSlots(); slot++) cap += h.getSlotLimit(slot);
		}
		return cap;
	}

	@LuaFunction(mainThread = true)
	public int getCarriageFluidCapacity(int index) throws LuaException {
		SableTrain train = train();
		ServerSubLevel sub = requireCarriage(train, index);
		int cap = 0;
		// Sums the capacity of every tank in every fluid handler of the carriage.
		for (IFluidHandler h : CarriageStorage.fluids(sub)) {
			for (int tank = 0; tank < h.getTanks(); tank++) cap += h.getTankCapacity(tank);
		}
		return cap;
	}

	@LuaFunction(mainThread = true)
	public int getCarriageBlockCount(int index) throws LuaException {
		return SubLevelBlocks.countBlocks(requireCarriage(train(), index));
	}

	@LuaFunction(mainThread = true)
	public int getCarriagePassengerCount(int index) throws LuaException {
		SableTrain train = train();
		requireCarriage(train, index);
		// Counts players aboard the carriage at the zero-based position in this train's consist.
		return ConsistAccess.countPlayersAboard(train.level(), train.car().subLevelId(), index - 1);
	}

	@LuaFunction(mainThread = true)
	public boolean getCarriageHasPassengers(int index) throws LuaException {
		return getCarriagePassengerCount(index) > 0;
	}

	@LuaFunction(mainThread = true)
	public double getLength() throws LuaException {
		SableTrain train = train();
		return TrainLength.consistLength(train.level(), train.car().subLevelId());
	}

	@LuaFunction(mainThread = true)
	public double getWidth() throws LuaException {
		SableTrain train = train();
		return TrainLength.consistWidth(train.level(), train.car().subLevelId());
	}

	@LuaFunction(mainThread = true)
	public double getHeight() throws LuaException {
		SableTrain train = train();
		return TrainLength.consistHeight(train.level(), train.car().subLevelId());
	}

	/**
	 * Resolves the separate train registered for one carriage's sub level, so per-carriage
	 * dimensions measure that car rather than the one holding the axle.
	 */
	private SableTrain carriageTrain(int index) throws LuaException {
		SableTrain train = train();
		requireCarriage(train, index);
		ServerSubLevel sub = ConsistAccess.carriage(
				train.level(), train.car().subLevelId(), index - 1);
		SableTrain car = sub == null ? null : SableTrainRegistry.bySubLevel(sub.getUniqueId());
		if (car == null || car.car() == null) throw new LuaException("that carriage is not on a track");

		return car;
	}

	/**
	 * Carriage dimensions go through carriageTrain, which throws when the carriage has no train of
	 * its own on a track.
	 */
	public double getCarriageLength(int index) throws LuaException {
		return TrainLength.carLength(train().level(), carriageTrain(index));
	}

	public double getCarriageWidth(int index) throws LuaException {
		return TrainLength.carWidth(train().level(), carriageTrain(index));
	}

	public double getCarriageHeight(int index) throws LuaException {
		return TrainLength.carHeight(train().level(), carriageTrain(index));
	}

	@LuaFunction(mainThread = true)
	public CarriageHandle getCarriage(int index) throws LuaException {
		// The handle keeps this peripheral and the 1-based index; the index is checked only here,
		// when the handle is made.
		requireCarriage(train(), index);
		return new CarriageHandle(this, index);
	}

	@LuaFunction(mainThread = true)
	public void setFrequency(String slot, String itemId1, String itemId2) throws LuaException {
		ServerLevel level = (ServerLevel) axle.getLevel();
		if (level == null) throw new LuaException("no level");

		FrequencySlot existing = frequencyLinks.remove(slot);
		if (existing != null) {
			existing.receiver().removeFromNetwork();
			existing.transmitter().removeFromNetwork();
		}
		ItemStack first = frequencyItem(itemId1);
		ItemStack second = frequencyItem(itemId2);

		CcFrequencyLink receiver = new CcFrequencyLink(axle, level, first, second, true);
		CcFrequencyLink transmitter = new CcFrequencyLink(axle, level, first, second, false);
		receiver.addToNetwork();
		transmitter.addToNetwork();
		frequencyLinks.put(slot, new FrequencySlot(receiver, transmitter));
	}

	@LuaFunction(mainThread = true)
	public int getFrequencyState(String slot) throws LuaException {
		// Throws for a slot with no binding instead of reading 0.
		return slot(slot).receiver().getReceivedStrength();
	}

	@LuaFunction(mainThread = true)
	public void setFrequencyState(String slot, int strength) throws LuaException {
		// Strength is limited to the redstone range 0 through 15.
		if (strength < 0 || strength > 15) throw new LuaException("strength must be 0 to 15");
		slot(slot).transmitter().setTransmitStrength(strength);
	}

	@LuaFunction(mainThread = true)
	public void clearFrequency(String slot) throws LuaException {
		// Clearing an unbound slot is a quiet no-op.
		FrequencySlot removed = frequencyLinks.remove(slot);
		if (removed == null) return;
		removed.receiver().removeFromNetwork();
		removed.transmitter().removeFromNetwork();
	}

	@LuaFunction(mainThread = true)
	public boolean getLeftLink() {
		return axle.isLeftLink();
	}

	@LuaFunction(mainThread = true)
	public boolean getRightLink() {
		return axle.isRightLink();
	}

	@LuaFunction(mainThread = true)
	public boolean getLeftRedstone() {
		return axle.isLeftRedstone();
	}

	@LuaFunction(mainThread = true)
	public boolean getRightRedstone() {
		return axle.isRightRedstone();
	}

	/**
	 * The two links bound to one slot; they are always added to the network and removed from it
	 * together.
	 */
	private record FrequencySlot(CcFrequencyLink receiver, CcFrequencyLink transmitter) {}

	private FrequencySlot slot(String name) throws LuaException {
		FrequencySlot found = frequencyLinks.get(name);
		if (found == null) {
			throw new LuaException("slot \"" + name + "\" has no frequency bound, call setFrequency first");
		}
		return found;
	}

	private static ItemStack frequencyItem(String id) throws LuaException {

		ResourceLocation key =
				ResourceLocation.tryParse(id);
		if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) {
			throw new LuaException("unknown item id \"" + id + "\"");
		}
		return new ItemStack(BuiltInRegistries.ITEM.get(key));
	}

	private int countItems(SableTrain train, int carriageIndex, @Nullable String filterId) {
		return ConsistAccess.countItems(train.level(), train.car().subLevelId(), carriageIndex, stack -> {
			// A null filter counts everything; otherwise the item's registry id must match the
			// filter string exactly.
			if (filterId == null) return true;
			return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(filterId);
		});
	}

	private int countFluid(SableTrain train, int carriageIndex, @Nullable String filterId) {
		return ConsistAccess.countFluid(train.level(), train.car().subLevelId(), carriageIndex, stack -> {
			if (filterId == null) return true;
			// Fluids are matched by the registry key of their fluid type, not of the fluid itself.
			return NeoForgeRegistries.FLUID_TYPES.getKey(stack.getFluid().getFluidType())
				.toString().equals(filterId);
		});
	}

	private Map<String, Integer> collectItems(SableTrain train, int carriageIndex) {
		Map<String, Integer> out = new HashMap<>();
		for (IItemHandler h :
				ConsistAccess.itemsIn(train.level(), train.car().subLevelId(), carriageIndex)) {
			for (int slot = 0; slot < h.getSlots(); slot++) {
				ItemStack stack = h.getStackInSlot(slot);
				// Empty slots are skipped, and counts for the same id are summed across slots and
				// handlers: stacks of 64 and 10 give 74.
				if (stack.isEmpty()) continue;
				String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
				out.merge(id, stack.getCount(), Integer::sum);
			}
		}
		return out;
	}

	private Map<String, Map<String, Integer>> collectFluids(SableTrain train, int carriageIndex) {
		return CarriageStorage.tallyFluids(ConsistAccess.fluidsIn(
			train.level(), train.car().subLevelId(), carriageIndex));
	}

	/**
	 * The track graph under the train's nose rail, which all route, station and coordinate queries
	 * search.
	 */
	private TrackGraph noseGraph(SableTrain train) throws LuaException {
		RailCarriage carriage = TrainStations.noseRail(train);
		if (carriage == null) throw new LuaException("train has no carriage, is it assembled?");

		TrackGraph graph = carriage.graph();
		if (graph == null) throw new LuaException("train is not on a track graph, is it on rails?");

		return graph;
	}

	private TravellingPoint nosePoint(SableTrain train) throws LuaException {
		TravellingPoint nose = TrainStations.nosePoint(train);
		if (nose == null) throw new LuaException("could not resolve train nose point");

		// A nose with no edge cannot seed pathfinding or distance measurement, so it is refused
		// here.
		if (nose.edge == null) throw new LuaException("train nose point has no edge, train may not be fully on track");

		return nose;
	}

	/**
	 * Stations on the nose's graph are matched by exact, case-sensitive name, and the first match
	 * wins. Other graphs are searched only to tell "exists elsewhere, unreachable" apart from "not
	 * found".
	 */
	private GlobalStation findStation(String name) throws LuaException {
		SableTrain train = train();
		TrackGraph graph = noseGraph(train);
		for (GlobalStation s : graph.getPoints(EdgePointType.STATION)) {
			if (name.equals(s.name)) return s;
		}
		// Create's railway manager may not exist; without it only the plain not found error can be
		// given.
		if (Create.RAILWAYS != null) {
			for (TrackGraph g : Create.RAILWAYS.trackNetworks.values()) {
				if (g == graph) continue;
				for (GlobalStation s : g.getPoints(EdgePointType.STATION)) {
					if (name.equals(s.name)) {

						throw new LuaException("station \"" + name
								+ "\" exists but is on a different track graph, the train cannot reach it");
					}
				}
			}
		}
		throw new LuaException("station \"" + name + "\" not found in any track graph");
	}

	/** The two track nodes of the rail edge nearest a world coordinate, its location and the gap. */
	private record EdgeTarget(TrackNode a, TrackNode b, TrackGraphLocation location, double miss) {}

	private Couple<TrackNode> nearestEdgeNodes(TrackGraph graph, double x, double y, double z)
			throws LuaException {
		EdgeTarget target = nearestEdgeTarget(graph, x, y, z);
		return Couple.create(target.a(), target.b());
	}

	/**
	 * Checks every edge leaving every node of the graph and keeps the strictly closest point. An
	 * edge reached from both of its ends keeps the first end found. Interdimensional edges are
	 * skipped. The position stored in the location is the distance along the edge from bestA.
	 */
	private EdgeTarget nearestEdgeTarget(TrackGraph graph, double x, double y, double z)
			throws LuaException {
		Vec3 target = new Vec3(x, y, z);
		double bestDist = Double.MAX_VALUE, bestPositionFromA = 0;
		TrackNode bestA = null, bestB = null;

		for (TrackNodeLocation locA : graph.getNodes()) {
			TrackNode nodeA = graph.locateNode(locA);
			if (nodeA == null) continue;
			Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(nodeA);
			if (connections == null) continue;

			for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
				TrackEdge edge = entry.getValue();
				if (edge.isInterDimensional()) continue;

				double[] hit = edge.isTurn()
						? nearestOnCurve(graph, edge, target)
						: nearestOnStraight(locA.getLocation(),
							entry.getKey().getLocation().getLocation(), edge.getLength(), target);
				if (hit[1] < bestDist) {
					bestDist = hit[1];
					bestA = nodeA;
					bestB = entry.getKey();
					bestPositionFromA = hit[0];
				}
			}
		}
		// Reached only when the graph has no usable edge at all.
		if (bestA == null) throw new LuaException("no track edges found in this graph");

		TrackGraphLocation loc = new TrackGraphLocation();
		loc.graph = graph;
		loc.edge = Couple.create(bestA.getLocation(), bestB.getLocation());
		loc.position = bestPositionFromA;
		return new EdgeTarget(bestA, bestB, loc, bestDist);
	}

	/**
	 * Projects the target onto the chord A to B, clamps to the segment, and returns {distance
	 * along the edge from A, straight-line miss}. With A at (0,64,0), B at (10,64,0), length 10
	 * and target (4,65,3): t = 0.4, so along is 4 and the miss is √10, about 3.16. A degenerate
	 * chord uses t = 0.
	 */
	private static double[] nearestOnStraight(Vec3 posA, Vec3 posB, double length, Vec3 target) {
		Vec3 segment = posB.subtract(posA);
		double segLenSq = segment.lengthSqr();
		double t = segLenSq < 1e-9 ? 0
				: Math.max(0, Math.min(1, target.subtract(posA).dot(segment) / segLenSq));
		return new double[] {t * length, posA.add(segment.scale(t)).distanceTo(target)};
	}

	/**
	 * Walks the curve in CURVE_SAMPLE_STEP steps, turning each distance step into a curve
	 * parameter with incrementT, clamped to 1. The result is the same {distance along, miss} pair
	 * as a straight edge, and the last step is shortened so sampling ends exactly at the edge
	 * length.
	 */
	private static double[] nearestOnCurve(TrackGraph graph, TrackEdge edge, Vec3 target) {
		double length = edge.getLength();
		double t = 0, along = 0;
		double[] best = {0, edge.getPosition(graph, 0).distanceTo(target)};
		while (along < length) {
			double step = Math.min(CURVE_SAMPLE_STEP, length - along);
			t = Math.min(1, edge.incrementT(t, step));
			along += step;
			double d = edge.getPosition(graph, t).distanceTo(target);
			if (d < best[1]) {
				best[0] = along;
				best[1] = d;
			}
		}
		return best;
	}

	/**
	 * Both target nodes must exist on the nose's graph. When the nose already sits on the target
	 * edge, the signed gap is accepted only if it points the way the nose is heading. Otherwise
	 * the route is found ahead of the nose and measured along its edges, and each failure throws
	 * with its own reason.
	 */
	private Double pathDistance(SableTrain train, TrackGraphLocation target) throws LuaException {
		TrackGraph graph = noseGraph(train);
		TravellingPoint nose = nosePoint(train);

		TrackNode targetA = graph.locateNode(target.edge.getFirst());
		TrackNode targetB = graph.locateNode(target.edge.getSecond());
		if (targetA == null || targetB == null) {
			throw new LuaException("target is on a rail that is not part of this train's track graph");
		}

		if (RouteDistance.onTargetEdge(nose, target)) {
			double signed = RouteDistance.signedOnEdge(nose, target);
			// With noseSense +1 a signed gap of 12 returns 12, while -5 is behind the train and
			// throws; a gap of 0 counts as ahead.
			if (signed * SableTrainDriver.noseSense(train, nose) >= 0) return Math.abs(signed);
			throw new LuaException("no route ahead of the train, the target is behind it on the same rail");
		}

		SchedulePathfinder.Path path = SchedulePathfinder.findAhead(graph, nose, targetA, targetB,
				SableTrainDriver.noseSense(train, nose));
		if (path == null) {
			throw new LuaException("no route ahead of the train, it may be facing away or on a disconnected segment");
		}

		RouteDistance.Measure measure = RouteDistance.measure(nose, graph, path.edges(), target);
		if (!measure.known()) {
			throw new LuaException("could not measure distance along the route: " + measure.reason());
		}
		return measure.distance();
	}

	/**
	 * Returns one word per junction along the route ahead, or an empty list when the nose is
	 * already on the target's rail in either node order.
	 */
	private List<String> stepsTo(SableTrain train, TrackNode targetA, TrackNode targetB)
			throws LuaException {
		TrackGraph graph = noseGraph(train);
		TravellingPoint nose = nosePoint(train);
		List<String> steps = new ArrayList<>();

		boolean sameRail = nose.node1 == targetA && nose.node2 == targetB
				|| nose.node1 == targetB && nose.node2 == targetA;
		if (sameRail) return steps;

		SchedulePathfinder.Path path = SchedulePathfinder.findAhead(graph, nose, targetA, targetB,
				SableTrainDriver.noseSense(train, nose));
		if (path == null) {
			throw new LuaException("no route ahead of the train, it may be facing away or on a disconnected segment");
		}
		List<Couple<TrackNode>> edges = path.edges();

		for (int i = 0; i < edges.size() - 1; i++) {
			TrackNode pivot = edges.get(i).getSecond();
			Map<TrackNode, ?> branches = graph.getConnectionsFrom(pivot);
			// A node with two or fewer connections offers no choice, so it adds no step.
			if (branches == null || branches.size() <= 2) continue;

			Vec3 entryDir = hopDir(edges.get(i));
			Vec3 exitDir = hopDir(edges.get(i + 1));
			if (entryDir == null || exitDir == null) continue;
			// The sign of the horizontal cross product of entry and exit chords picks the turn:
			// entry (1,0,0) and exit (0,0,1) give 1, so "right". Anything under 0.3 in size counts
			// as straight.
			double cross = entryDir.x * exitDir.z - entryDir.z * exitDir.x;
			steps.add(Math.abs(cross) < 0.3 ? "straight" : cross > 0 ? "right" : "left");
		}
		return steps;
	}

	/**
	 * The station's edge nodes must exist on the nose's graph before a route can be planned to
	 * them.
	 */
	private Couple<TrackNode> stationNodes(SableTrain train, GlobalStation target) throws LuaException {
		TrackGraph graph = noseGraph(train);
		TrackNode first = graph.locateNode(target.edgeLocation.getFirst());
		TrackNode second = graph.locateNode(target.edgeLocation.getSecond());
		if (first == null || second == null) {
			throw new LuaException("station \"" + target.name
					+ "\" sits on a rail that is not part of this train's track graph");
		}
		return Couple.create(first, second);
	}

	@Nullable
	private Vec3 hopDir(Couple<TrackNode> hop) {
		Vec3 from = hop.getFirst().getLocation().getLocation();
		Vec3 to = hop.getSecond().getLocation().getLocation();
		double dx = to.x - from.x, dz = to.z - from.z;
		double len = Math.sqrt(dx * dx + dz * dz);
		return len < 1e-6 ? null : new Vec3(dx / len, 0, dz / len);
	}

	/**
	 * Lua indexes carriages from 1, so index 1 reads position 0. A missing carriage throws with
	 * the real count and the correct plural.
	 */
	private ServerSubLevel requireCarriage(SableTrain train, int index) throws LuaException {
		ServerSubLevel sub = ConsistAccess.carriage(
				train.level(), train.car().subLevelId(), index - 1);
		if (sub == null) {
			int count = ConsistAccess.carriages(train.level(), train.car().subLevelId()).size();
			throw new LuaException("carriage " + index + " not found, this train has "
					+ count + (count == 1 ? " carriage" : " carriages"));
		}
		return sub;
	}

	/**
	 * Like schedule(), but a missing runtime throws so pause and resume cannot silently do
	 * nothing.
	 */
	private SableScheduleRuntime running(SableTrain train) throws LuaException {
		SableScheduleRuntime rt = schedule(train);
		if (rt == null) throw new LuaException("this train has no schedule, call setSchedule first");
		return rt;
	}

	/**
	 * Claims control without needing setManualControl, and records the train id so
	 * releaseEverything can release it later; stop, stopIn, setDoors and the park functions rely
	 * on this.
	 */
	private CcControl control(SableTrain train) {

		claimedTrain = train.id();
		return CcControl.claim(train.id());
	}

	/**
	 * Unlike control(), never claims: driving setters only work after manual control has been
	 * enabled.
	 */
	private static CcControl held(SableTrain train) throws LuaException {
		CcControl control = CcControl.get(train.id());
		if (control == null) {
			throw new LuaException("manual control is not enabled, call setManualControl(true) first");
		}
		return control;
	}
}
