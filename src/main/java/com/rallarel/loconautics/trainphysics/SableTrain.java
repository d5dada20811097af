/*
 * Holds the server-side state of one train car: its rail carriage, bogeys, speed, derailment,
 * braking, station stop and ghost/embodied residency. Most members are plain accessors that other
 * systems read and write each tick. Every rail swap (relocate, reseat, replaceCar, setBogeys)
 * first prunes bogey-keyed state and then clears the derail reason once the car is fully railed.
 * Derail changes and station-state changes persist the train and queue lifecycle, chat and Cc
 * events. tickMotion ramps speed toward targetSpeed by accel and records the applied change.
 */
package com.rallarel.loconautics.trainphysics;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.compat.computercraft.CcEvents;
import com.rallarel.loconautics.content.boiler.BoilerSummary;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spacing.CarExtent;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.simibubi.create.content.trains.station.GlobalStation;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableTrain {

    /**
     * One wheel set: its block position local to the car's sub-level and its rail carriage, which
     * may be null when the wheel has no rail.
     */
    public record Bogey(BlockPos localPos, RailCarriage rail) {
    }

    /**
     * Immutable description of the car: its sub-level id, the rail carriage, the ordered bogey
     * list, and lead and trail points in local space; every swap replaces the whole record.
     */
    public record Car(UUID subLevelId, RailCarriage carriage, List<Bogey> bogeys,
                      Vector3dc localLead, Vector3dc localTrail) {
        /** Sillas con riel que no son independientes; si no hay ninguna, todas las que tienen riel. */
        public List<Bogey> chain() {
            // Drops wheels with no rail first, so an all-null car yields an empty list.
            List<Bogey> railed = bogeys.stream().filter(b -> b.rail() != null).toList();
            // Example: A (railed, independent), B (railed, chained) and C (no rail) give [B]; with
            // only A and C the result falls back to [A].
            List<Bogey> chain = railed.stream().filter(b -> !b.rail().isIndependent()).toList();
            return chain.isEmpty() ? railed : chain;
        }
    }

    /** Estado de parada en andén. */
    public enum StationState { RUNNING, STOPPING, STOPPED, DEPARTING }

    /**
     * GHOST and EMBODIED are the two states isGhost tests; any change of residency also cancels a
     * running brake pulse.
     */
    public enum Residency { EMBODIED, GHOST }

    private final UUID id;
    private ServerLevel level;
    private Car car;
    private final boolean physics;
    private UUID owner;
    private BoilerSummary boilerSummary;
    private double speed;
    private double targetSpeed;

    /**
     * Step that tickMotion adds to or subtracts from speed each call; setAccel stores only its
     * absolute value.
     */
    private double accel = 0.01;
    /**
     * Speed change applied by the last tickMotion; negative while slowing.
     */
    private double measuredAccel;
    private Direction steerIntent;
    private double brakeScale = 1.0;
    private double handbrake;
    private boolean powered;
    private boolean derailed;
    private DerailReason derailReason;

    private Residency residency = Residency.EMBODIED;
    private GlobalSavedSubLevelPointer bodyPointer;
    private ChunkPos bodyChunk;
    private Vector3d lastKnownPos;
    /**
     * Keeps insertion order and is only exposed as a read-only view; setConsistCache replaces it
     * wholesale.
     */
    private final Set<UUID> consistCache = new LinkedHashSet<>();
    private boolean scheduleDriven;
    private CarExtent extent;
    private double ghostCruise;
    /**
     * Always exactly -1 or 1, as forced by setAxleSign.
     */
    private double axleSign = 1.0;
    /**
     * Countdown in ticks; isPoseSettling is true while it is above zero.
     */
    private int poseSettle;
    /**
     * One-shot value: takeKnockback returns it and resets it to null.
     */
    private Vector3d pendingKnockback;
    // Ruedas caídas de la vía.
    private final Set<BlockPos> offTrackBogeys = new HashSet<>();
    /**
     * Manual front direction per bogey position; pruned together with the off-track state whenever
     * the bogey list changes.
     */
    private final Map<BlockPos, Direction> bogeyFront = new HashMap<>();
    // Tick en que cada rueda cayó del riel, para el enfriamiento del re-rielado.
    private final Map<BlockPos, Long> offTrackSince = new HashMap<>();
    private double wheelDrive;
    private final PoseTweak poseTweak = new PoseTweak();
    private int mapColorIndex;
    private String iconType = "";
    private String name = "";
    private boolean braked;
    private boolean brakeHard;
    private boolean brakeHold;
    private StationState stationState = StationState.RUNNING;
    /**
     * Double.MAX_VALUE stands for "no station ahead" and is what relocate restores.
     */
    private double distanceToStation = Double.MAX_VALUE;
    private double approachTotal;
    private int dwellTicks;
    private GlobalStation currentStation;
    private GlobalStation sightedStation;
    /**
     * Kept at Double.MAX_VALUE whenever sightedStation is null, as setSighted enforces.
     */
    private double sightedDistance = Double.MAX_VALUE;
    private GlobalStation atStation;
    private Vector3dc atStationPos;
    private double stationDirection = 1.0;
    /**
     * Insertion-ordered maps keyed by bogey position, handed out mutable so callers edit them in
     * place.
     */
    private final Map<BlockPos, Double> drivenBogeys = new LinkedHashMap<>();
    private final Map<BlockPos, Double> wheelSurface = new LinkedHashMap<>();
    private final Map<BlockPos, Integer> wheelStall = new LinkedHashMap<>();
    private double lastCarSpeed;
    /**
     * Starts at Long.MIN_VALUE so the first gainingSpeed call always evaluates instead of
     * returning the cached flag.
     */
    private long lastCarSpeedTick = Long.MIN_VALUE;
    private boolean gainingSpeed;

    private final Set<BlockPos> slippingBogeys = new LinkedHashSet<>();
    private Vector3d lastBodyPos;

    private double slipFactor = 1.0;
    private boolean servoBrake;
    private boolean following;

    public static final int BRAKE_PULSE_TICKS = 10;
    /**
     * Remaining ticks of the brake pulse; armBrakePulse sets it and tickBrakePulse counts it down.
     */
    private int brakePulse;
    private boolean scheduleHold;
    private boolean doorsOpen;

    /**
     * Stores the given references as they are; every other field starts at its default until set.
     */
    public SableTrain(UUID id, ServerLevel level, Car car, boolean physics) {
        this.id = id;
        this.level = level;
        this.car = car;
        this.physics = physics;
    }

    public boolean isPhysics() {
        return physics;
    }

    public UUID id() {
        return id;
    }

    public ServerLevel level() {
        return level;
    }

    public void setLevel(ServerLevel newLevel) {
        this.level = newLevel;
    }

    public Car car() {
        return car;
    }

    /** Cambia carriage y ruedas; reinicia la velocidad y el estado de parada. */
    public void relocate(RailCarriage newCarriage, List<Bogey> newBogeys) {
        // Keeps the current lead and trail points, so car must already be non-null.
        relocate(newCarriage, newBogeys, car.localLead(), car.localTrail());
    }
    /** Toma lead y trail del rebuilt cuando no son null. */
    public void relocate(Car rebuilt) {
        // Any null lead or trail in rebuilt falls back to the current car's value.
        relocate(rebuilt.carriage(), rebuilt.bogeys(),
                rebuilt.localLead() != null ? rebuilt.localLead() : car.localLead(),
                rebuilt.localTrail() != null ? rebuilt.localTrail() : car.localTrail());
    }

    /** Cambia los rieles sin tocar velocidad ni parada. */
    public void reseat(RailCarriage newCarriage, List<Bogey> newBogeys) {
        // Unlike relocate, speed, target and station progress survive the swap.
        swapRails(newCarriage, newBogeys, car.localLead(), car.localTrail());
    }

    private void swapRails(RailCarriage newCarriage, List<Bogey> newBogeys,
                           Vector3dc lead, Vector3dc trail) {
        // Keeps the existing sub-level id; only the rails, bogeys and end points change.
        this.car = new Car(car.subLevelId(), newCarriage, newBogeys, lead, trail);
        // Pruning must run before dropReasonWhenRailed: removing markers of vanished bogeys can
        // empty the off-track set and let the reason clear.
        pruneBogeyState(newBogeys);
        dropReasonWhenRailed();
    }

    private void relocate(RailCarriage newCarriage, List<Bogey> newBogeys,
                          Vector3dc lead, Vector3dc trail) {
        swapRails(newCarriage, newBogeys, lead, trail);
        // A relocated car starts at rest, with no station approach or dwell in progress. The
        // sighted and at-station fields are left untouched.
        this.speed = 0.0;
        this.targetSpeed = 0.0;
        this.stationState = StationState.RUNNING;
        this.distanceToStation = Double.MAX_VALUE;
        this.dwellTicks = 0;
        this.currentStation = null;
    }

    /**
     * Adopts newCar whole, including its sub-level id, and keeps speed and station state.
     */
    public void replaceCar(Car newCar) {
        this.car = newCar;
        pruneBogeyState(newCar.bogeys());
        dropReasonWhenRailed();
    }

    public void reshape(Car newCar) {
        replaceCar(newCar);
        // The RESHAPED event fires only after the new car and the pruned state are in place, so
        // listeners see the updated shape.
        CartLifecycle.fire(this, CartEvent.RESHAPED);
    }

    public void setBogeys(List<Bogey> newBogeys) {
        this.car = new Car(car.subLevelId(), car.carriage(), newBogeys,
                car.localLead(), car.localTrail());
        pruneBogeyState(newBogeys);
        dropReasonWhenRailed();
    }

    // Las ruedas que ya no existen no pueden seguir marcadas.
    private void pruneBogeyState(List<Bogey> bogeys) {
        // Example: with bogeys at (0,0,0) and (0,0,4), the off-track set {(0,0,4),(0,0,8)} shrinks
        // to {(0,0,4)}.
        offTrackBogeys.removeIf(pos -> !hasBogeyAt(bogeys, pos));
        offTrackSince.keySet().removeIf(pos -> !hasBogeyAt(bogeys, pos));
        bogeyFront.keySet().removeIf(pos -> !hasBogeyAt(bogeys, pos));
    }

    /**
     * Linear scan by equals on the local position.
     */
    private static boolean hasBogeyAt(List<Bogey> bogeys, BlockPos localPos) {
        for (Bogey bogey : bogeys) if (bogey.localPos().equals(localPos)) return true;
        return false;
    }

    /** Riel de la última rueda que sigue en la vía; si todas están caídas, el de la última. */
    public RailCarriage leadingBogeyRail() {
        // Returns null when there is no car or the car has no bogeys.
        if (car == null || car.bogeys().isEmpty()) return null;
        // Walks from the end of the list, so the last railed bogey wins. With bogeys [A, B, C] and
        // C off track, B's rail is returned.
        for (int i = car.bogeys().size() - 1; i >= 0; i--) {
            Bogey b = car.bogeys().get(i);
            if (!offTrackBogeys.contains(b.localPos())) return b.rail();
        }
        // Reached only when every bogey is off track; returns the last bogey's rail, which may
        // itself be null.
        return car.bogeys().get(car.bogeys().size() - 1).rail();
    }

    public UUID owner() {
        return owner;
    }

    public BoilerSummary boilerSummary() { return boilerSummary; }

    public void setBoilerSummary(BoilerSummary summary) { this.boilerSummary = summary; }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public double speed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTargetSpeed(double targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public double targetSpeed() {
        return targetSpeed;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public boolean isPowered() {
        return powered;
    }

    public boolean doorsOpen() { return doorsOpen; }

    public void setDoorsOpen(boolean doorsOpen) { this.doorsOpen = doorsOpen; }

    public boolean isDerailed() { return derailed; }

    /** Sin carriage de riel. */
    public boolean isTrackless() { return car != null && car.carriage() == null; }

    /** Fija el estado y avisa por chat. */
    public void setDerailed(boolean derailed, DerailReason reason) {
        // A call that does not change the flag returns here, so repeated derail calls never repeat
        // chat messages or events.
        if (!setDerailedQuiet(derailed)) return;
        // The reason is kept only while derailed; re-railing always clears it.
        this.derailReason = derailed ? reason : null;
        if (derailed) {
            TrainStatusChat.derailed(this, reason.statusKey());
            com.rallarel.loconautics.trainphysics.state.CartLifecycle.fire(this, com.rallarel.loconautics.trainphysics.state.CartEvent.DERAILED);
        }
        // Sin motivo al re-rielar.
        else TrainStatusChat.backOnTrack(this);
        // Queued on every real transition, naming whether the train derailed or rerailed.
        com.rallarel.loconautics.compat.computercraft.CcEvents.queue(this, derailed ? "train_derailed" : "train_rerailed");
    }

    /** Sin chat. */
    public void setDerailReason(DerailReason reason) { this.derailReason = reason; }

    /**
     * True only for the END_OF_TRACK reason; false once the reason is cleared.
     */
    public boolean derailedAtTrackEnd() { return derailReason == DerailReason.END_OF_TRACK; }

    public boolean derailedByLift() {
        return derailReason == DerailReason.ROLLED_OFF || derailReason == DerailReason.LIFTED_OFF;
    }

    /** Sin chat ni eventos; false si el estado no cambió.
     */
    public boolean setDerailedQuiet(boolean derailed) {
        // Returns false with no side effects when the flag already matches.
        if (this.derailed == derailed) return false;
        this.derailed = derailed;
        // Al re-rielar, ninguna rueda queda fuera de la vía.
        if (!derailed) {
            // Re-railing wipes every off-track marker, but offTrackSince keeps its entries.
            offTrackBogeys.clear();
        }
        // Persisted on every real change, including calls made through setDerailed.
        com.rallarel.loconautics.trainphysics.state.SableTrainPersistence.persist(this);
        return true;
    }

    /** Se consume una sola vez con takeKnockback. */
    public void queueKnockback(Vector3d worldDeltaVelocity) {
        // A second call before takeKnockback overwrites the earlier value instead of adding to it.
        this.pendingKnockback = worldDeltaVelocity;
    }

    public Vector3d takeKnockback() {
        Vector3d v = pendingKnockback;
        pendingKnockback = null;
        return v;
    }

    public boolean isBogeyOffTrack(BlockPos localPos) {
        return offTrackBogeys.contains(localPos);
    }

    /** true solo si la rueda no estaba ya marcada; anota el tick de caída para
     *  el enfriamiento del re-rielado. */
    public boolean markBogeyOffTrack(BlockPos localPos) {
        // The fall tick is overwritten even when the bogey was already marked, so re-marking
        // restarts its cooldown.
        if (level != null) offTrackSince.put(localPos, level.getGameTime());
        // Set.add returns false for a bogey that is already marked.
        return offTrackBogeys.add(localPos);
    }

    /** Pasó el enfriamiento desde la caída.
     */
    public boolean bogeyRerailReady(BlockPos localPos, int cooldownTicks) {
        // Example: a fall at tick 100 with a 20-tick cooldown is not ready at 119 and is ready at
        // 120.
        Long since = offTrackSince.get(localPos);
        // A bogey with no recorded fall, or a train with no level, counts as ready at once.
        return since == null || level == null
                || level.getGameTime() - since >= cooldownTicks;
    }

    /**
     * Also drops the derail reason if the train itself is not derailed.
     */
    public void clearOffTrackBogeys() { offTrackBogeys.clear(); dropReasonWhenRailed(); }

    public boolean clearOffTrackBogey(BlockPos localPos) {
        // Returns whether the bogey was marked; the reason is checked even when nothing was
        // removed.
        boolean removed = offTrackBogeys.remove(localPos);
        dropReasonWhenRailed();
        return removed;
    }

    private void dropReasonWhenRailed() {
        // The reason survives while the train is derailed or any single bogey is still off track.
        if (!derailed && offTrackBogeys.isEmpty()) derailReason = null;
    }

    /** Frente fijado a mano para esta rueda, o null si no hay. */
    public Direction bogeyFrontOverride(BlockPos localPos) {
        return bogeyFront.get(localPos);
    }

    public void setBogeyFrontOverride(BlockPos localPos, Direction front) {
        // A null front removes the override instead of storing null.
        if (front == null) bogeyFront.remove(localPos);
        else bogeyFront.put(localPos, front);
        // Every change persists at once.
        com.rallarel.loconautics.trainphysics.state.SableTrainPersistence.persist(this);
    }

    /**
     * Replaces all overrides without persisting, unlike setBogeyFrontOverride.
     */
    public void restoreBogeyFrontOverrides(Map<BlockPos, Direction> fronts) {
        bogeyFront.clear();
        bogeyFront.putAll(fronts);
    }

    public Map<BlockPos, Direction> bogeyFrontOverrides() {
        // Read-only view that reflects later changes to the map.
        return Collections.unmodifiableMap(bogeyFront);
    }

    public int offTrackBogeyCount() {
        return offTrackBogeys.size();
    }

    public boolean hasOffTrackBogey() {
        return !offTrackBogeys.isEmpty();
    }

    /** Compara con la velocidad del tick anterior; se evalúa una sola vez por tick. */
    public boolean gainingSpeed(long gameTime, double carSpeed) {
        // Only the first call in a game tick compares speeds; later calls in the same tick return
        // the cached answer, even for a different carSpeed.
        if (lastCarSpeedTick != gameTime) {
            // Compares magnitudes, so direction does not matter. Example: last 0.2 and now -0.25
            // gives 0.25 > 0.20001, which is true.
            gainingSpeed = Math.abs(carSpeed) > Math.abs(lastCarSpeed) + 1e-05;
            lastCarSpeed = carSpeed;
            lastCarSpeedTick = gameTime;
        }
        return gainingSpeed;
    }

    public Map<BlockPos, Double> wheelSurface() { return wheelSurface; }

    public Map<BlockPos, Integer> wheelStall() { return wheelStall; }

    public Set<BlockPos> slippingBogeys() { return slippingBogeys; }

    public Vector3d lastBodyPos() { return lastBodyPos; }

    public void setLastBodyPos(Vector3d pos) { this.lastBodyPos = pos; }

    public Map<BlockPos, Double> drivenBogeys() { return drivenBogeys; }

    /**
     * A null argument just empties the map.
     */
    public void setDrivenBogeys(Map<BlockPos, Double> driven) {
        drivenBogeys.clear();
        if (driven != null) drivenBogeys.putAll(driven);
    }

    public double wheelDrive() { return wheelDrive; }

    public void setWheelDrive(double wheelDrive) { this.wheelDrive = wheelDrive; }

    public PoseTweak poseTweak() { return poseTweak; }

    public String iconType() { return iconType; }

    /**
     * Null becomes "", so iconType never returns null; setName below does the same.
     */
    public void setIconType(String iconType) { this.iconType = iconType == null ? "" : iconType; }

    public String name() { return name; }

    public void setName(String name) { this.name = name == null ? "" : name; }

    public int mapColorIndex() { return mapColorIndex; }

    public void setMapColorIndex(int mapColorIndex) {
        // Keeps the index within 0..15; for example 20 becomes 15 and -3 becomes 0.
        this.mapColorIndex = Mth.clamp(mapColorIndex, 0, 15);
    }

    public double slipFactor() { return slipFactor; }

    public void setSlipFactor(double slipFactor) { this.slipFactor = slipFactor; }

    public boolean servoBrake() { return servoBrake; }

    public void setServoBrake(boolean servoBrake) { this.servoBrake = servoBrake; }

    public boolean isFollowing() { return following; }

    public void setFollowing(boolean following) { this.following = following; }

    public boolean isBraked() { return braked; }

    public void setBraked(boolean braked) { this.braked = braked; }

    public boolean brakeHold() { return brakeHold; }

    public void setBrakeHold(boolean hold) { this.brakeHold = hold; }

    public boolean brakeHard() { return brakeHard; }

    public void setBrakeHard(boolean hard) { this.brakeHard = hard; }

    public Direction steerIntent() { return steerIntent; }

    public void setSteerIntent(Direction intent) { this.steerIntent = intent; }

    public double brakeScale() { return brakeScale; }

    public double handbrake() { return handbrake; }

    public void setHandbrake(double handbrake) { this.handbrake = handbrake; }

    /**
     * Clamped to 0..1; for example 1.4 becomes 1 and -0.2 becomes 0.
     */
    public void setBrakeScale(double scale) { this.brakeScale = Math.max(0, Math.min(1, scale)); }

    /**
     * The pulse stays active for BRAKE_PULSE_TICKS calls of tickBrakePulse.
     */
    public void armBrakePulse() { this.brakePulse = BRAKE_PULSE_TICKS; }

    public boolean brakePulseActive() { return brakePulse > 0; }

    /**
     * Stops at zero, never going negative.
     */
    public void tickBrakePulse() { if (brakePulse > 0) brakePulse--; }

    public boolean scheduleHold() { return scheduleHold; }

    public void setScheduleHold(boolean hold) {
        // Logs only when the value actually changes; the assignment below runs either way.
        if (hold != this.scheduleHold) {
            // Registra quién cambia la pausa, como Clase.método:línea.
            String caller = java.lang.StackWalker.getInstance().walk(frames -> frames
                    .skip(1).findFirst()
                    .map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1)
                            + "." + f.getMethodName() + ":" + f.getLineNumber())
                    .orElse("?"));
            // The log shows the first 8 characters of the id's string form and the speed to three
            // decimals.
            com.rallarel.loconautics.LoconauticsConstants.LOGGER.info(
                    "[maneuver] hold {} -> {} on {} speed {} by {}",
                    this.scheduleHold, hold, id().toString().substring(0, 8),
                    String.format("%.3f", speed()), caller);
        }
        this.scheduleHold = hold;
    }

    public StationState stationState() { return stationState; }

    public void setStationState(StationState state) {
        // The new state is stored before the equality check, so callers always see it, even when
        // nothing else happens.
        StationState previous = stationState;
        this.stationState = state;
        if (previous == state) return;
        // Al dejar de correr se olvida el paradero avistado.
        if (state != StationState.RUNNING) setSighted(null, Double.MAX_VALUE);
        // RUNNING -> STOPPING es andar hacia la parada, no haberla hecho.
        if (state == StationState.STOPPED) {
            // The label is read after the state change, through stoppedAt.
            com.rallarel.loconautics.compat.computercraft.CcEvents.queue(
                    this, "train_arrived", stationLabel());
        }
        else if (previous == StationState.STOPPED) {
            // Example: STOPPED to DEPARTING queues the departure event, while STOPPING to RUNNING
            // queues nothing.
            com.rallarel.loconautics.compat.computercraft.CcEvents.queue(
                    this, "train_departed", stationLabel());
        }
    }

    /** "" sin paradero. */
    private String stationLabel() {
        // Returns "" when neither currentStation nor atStation is set.
        var station = stoppedAt();
        return station == null ? "" : station.name;
    }

    public boolean isAtStation() {
        // STOPPING counts as at a station, as well as STOPPED.
        return stationState == StationState.STOPPING || stationState == StationState.STOPPED;
    }

    public double distanceToStation() { return distanceToStation; }

    public void setDistanceToStation(double distance) { this.distanceToStation = distance; }

    public GlobalStation sightedStation() { return sightedStation; }

    public double sightedDistance() { return sightedDistance; }

    public void setSighted(GlobalStation station, double distance) {
        this.sightedStation = station;
        // Forces MAX_VALUE whenever the station is null, whatever distance was passed.
        this.sightedDistance = station == null ? Double.MAX_VALUE : distance;
    }

    public double approachTotal() { return approachTotal; }

    public void setApproachTotal(double total) { this.approachTotal = total; }

    public int dwellTicks() { return dwellTicks; }

    public void setDwellTicks(int ticks) { this.dwellTicks = ticks; }

    public GlobalStation currentStation() { return currentStation; }

    public void setCurrentStation(GlobalStation station) { this.currentStation = station; }

    /** currentStation, o atStation si no hay. */
    public GlobalStation stoppedAt() {
        // currentStation takes priority; atStation is the fallback.
        return currentStation != null ? currentStation : atStation;
    }

    public GlobalStation atStation() { return atStation; }

    public void setAtStation(GlobalStation station) {
        this.atStation = station;
        // Clearing the station also clears its position; setting a station leaves the position to
        // setAtStationPos.
        if (station == null) this.atStationPos = null;
    }

    public Vector3dc atStationPos() { return atStationPos; }

    public void setAtStationPos(Vector3dc pos) { this.atStationPos = pos; }

    public double stationDirection() { return stationDirection; }

    public void setStationDirection(double direction) { this.stationDirection = direction; }

    /**
     * Stored as a magnitude; tickMotion applies it in whichever direction is needed.
     */
    public void setAccel(double accel) { this.accel = Math.abs(accel); }

    public double accel() { return accel; }


    public double measuredAccel() { return measuredAccel; }

    public Residency residency() { return residency; }

    public boolean isGhost() { return residency == Residency.GHOST; }

    public void setResidency(Residency residency) {
        // Un pulso de freno no sobrevive al cambio de residencia.
        if (this.residency != residency) brakePulse = 0;
        this.residency = residency;
    }

    public GlobalSavedSubLevelPointer bodyPointer() { return bodyPointer; }

    public void setBodyPointer(GlobalSavedSubLevelPointer pointer) { this.bodyPointer = pointer; }

    public ChunkPos bodyChunk() { return bodyChunk; }

    public void setBodyChunk(ChunkPos chunk) { this.bodyChunk = chunk; }


    public Vector3dc lastKnownPos() { return lastKnownPos; }

    /**
     * Stores a copy, so later changes to the caller's vector do not move this position.
     */
    public void setLastKnownPos(Vector3dc pos) { this.lastKnownPos = pos == null ? null : new Vector3d(pos); }

    public Set<UUID> consistCache() { return Collections.unmodifiableSet(consistCache); }

    public void setConsistCache(Collection<UUID> ids) {
        consistCache.clear();
        // A null collection leaves the cache empty.
        if (ids != null) consistCache.addAll(ids);
    }

    public CarExtent extent() { return extent; }

    public void setExtent(CarExtent extent) { this.extent = extent; }

    public boolean isScheduleDriven() { return scheduleDriven; }

    public double ghostCruise() { return ghostCruise; }

    /**
     * Stored as a magnitude, like accel.
     */
    public void setGhostCruise(double cruise) { ghostCruise = Math.abs(cruise); }

    public double axleSign() { return axleSign; }

    /**
     * Zero or any positive value maps to 1; only negative values give -1.
     */
    public void setAxleSign(double sign) { this.axleSign = sign < 0 ? -1 : 1; }

    public boolean isPoseSettling() { return poseSettle > 0; }

    public void beginPoseSettle(int ticks) { poseSettle = ticks; }

    /**
     * Stops at zero, like tickBrakePulse.
     */
    public void tickPoseSettle() { if (poseSettle > 0) poseSettle--; }

    public void setScheduleDriven(boolean scheduleDriven) { this.scheduleDriven = scheduleDriven; }

    public void tickMotion() {
        double before = speed;
        // Moves toward the target by at most accel and never overshoots it. Example: speed 0.05,
        // target 0.055, accel 0.01 gives 0.055.
        if (speed < targetSpeed) {
            speed = Math.min(targetSpeed, speed + accel);
        } else if (speed > targetSpeed) {
            // Works for negative targets too: from 0 toward -0.1 the first step reaches -0.01.
            speed = Math.max(targetSpeed, speed - accel);
        }
        // Example: slowing from 0.3 toward 0 gives 0.29, so measuredAccel is -0.01; at the target
        // it is 0.
        measuredAccel = speed - before;
    }

}
