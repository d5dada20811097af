// Stand-in for Create: com.simibubi.create.content.trains.entity.Train.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A train: its carriages on one graph, speed, navigation, schedule and map identity. */
public class Train {
    public UUID id;
    public UUID owner;
    public TrackGraph graph;
    public List<Carriage> carriages;
    public List<Integer> carriageSpacing;
    public boolean doubleEnded;
    public Navigation navigation;
    public ScheduleRuntime runtime;
    public TrainIconType icon;
    public Component name;
    public TrainStatus status;
    public int mapColorIndex;

    public double speed;
    public double targetSpeed;
    public double throttle = 1;
    public Double speedBeforeStall;
    public boolean derailed;
    public boolean invalid;
    public boolean currentlyBackwards;
    public TravellingPoint.SteerDirection manualSteer = TravellingPoint.SteerDirection.NONE;
    public UUID currentStation;
    public int carriageWaitingForChunks = -1;
    public Map<UUID, UUID> occupiedSignalBlocks = new HashMap<>();
    boolean forwardConductor;
    boolean backwardConductor;
    /** Per coupling: how much farther apart the carriages are than their spacing, as measured last tick. */
    double[] stress;

    public Train(UUID id, UUID owner, TrackGraph graph, List<Carriage> carriages, List<Integer> carriageSpacing,
                 boolean doubleEnded, int mapColorIndex) {
        this.id = id;
        this.owner = owner;
        this.graph = graph;
        this.carriages = carriages;
        this.carriageSpacing = carriageSpacing;
        this.doubleEnded = doubleEnded;
        this.mapColorIndex = mapColorIndex;
        this.navigation = new Navigation(this);
        this.runtime = new ScheduleRuntime(this);
        this.status = new TrainStatus(this);
        this.icon = TrainIconType.getDefault();
        this.name = Component.literal("Train");
        this.stress = new double[carriageSpacing.size()];
        carriages.forEach(c -> c.setTrain(this));
    }

    /**
     * One tick: the schedule and navigation run, speed settles, conductors are looked up; then each
     * carriage travels by the speed, those behind also closing the measured gap to their spacing,
     * keeps its entity and checks for other trains; a carriage blocked (at a track's end) stops the
     * train; a train at rest at its station exchanges mail.
     */
    public void tick(Level level) {
        if (graph == null)
            return;
        runtime.tick(level);
        navigation.tick(level);
        tickPassiveSlowdown();
        updateConductors();
        if (derailed || invalid)
            return;
        double distance = speed;
        for (int i = 1; i < carriages.size(); i++) {
            Carriage carriage = carriages.get(i);
            double actual = carriageSpacing.get(i - 1);
            TravellingPoint ahead = carriages.get(i - 1).getTrailingPoint();
            TravellingPoint lead = carriage.getLeadingPoint();
            if (ahead.edge != null && lead.edge != null)
                actual = ahead.getPosition(graph).distanceTo(lead.getPosition(graph));
            stress[i - 1] = actual - carriageSpacing.get(i - 1);
        }
        for (int i = 0; i < carriages.size(); i++) {
            Carriage carriage = carriages.get(i);
            if (distance != 0 || i > 0 && stress[i - 1] != 0)
                carriage.travel(level, graph, distance + (i > 0 ? stress[i - 1] : 0),
                    i > 0 ? carriages.get(i - 1).getTrailingPoint() : null,
                    i + 1 < carriages.size() ? carriages.get(i + 1).getLeadingPoint() : null, 0);
            if (carriage.blocked)
                speed = 0;
            carriage.updateContraptionAnchors();
            carriage.manageEntities(level);
            collideWithOtherTrains(level, carriage);
        }
        GlobalStation station = getCurrentStation();
        if (station != null && speed == 0)
            station.runMailTransfer();
        updateNavigationTarget(level, distance);
    }

    /** Without a destination the train coasts to a stop. */
    public void tickPassiveSlowdown() {
        if (navigation.destination != null || speed == 0)
            return;
        // Slows by the fixed PASSIVE_SLOWDOWN each tick; Create's Train takes off its configured
        // acceleration instead.
        speed -= Math.signum(speed) * Math.min(Math.abs(speed), PASSIVE_SLOWDOWN);
        targetSpeed = 0;
    }

    private static final double PASSIVE_SLOWDOWN = 1 / 64d;

    /** Looks up which ways the carriages' controls can be driven from. */
    public void updateConductors() {
        forwardConductor = backwardConductor = false;
        for (Carriage carriage : carriages) {
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            if (entity == null || !(entity.getContraption() instanceof CarriageContraption contraption))
                continue;
            forwardConductor |= contraption.forwardControls;
            backwardConductor |= contraption.backwardControls;
        }
    }

    /** Crashes this train and the other one when the carriage runs into another train. */
    public void collideWithOtherTrains(Level level, Carriage carriage) {
        TravellingPoint lead = carriage.getLeadingPoint();
        TravellingPoint trail = carriage.getTrailingPoint();
        if (lead.edge == null || trail.edge == null)
            return;
        Pair<Train, Vec3> hit = findCollidingTrain(level, lead.getPosition(graph), trail.getPosition(graph), level.dimension());
        if (hit == null)
            return;
        crash();
        hit.getFirst().crash();
    }

    /** Counts the distance travelled off the way to the destination, and arrives once it is covered. */
    public void updateNavigationTarget(Level level, double distance) {
        GlobalStation destination = navigation.destination;
        if (destination == null)
            return;
        navigation.distanceToDestination -= Math.abs(distance);
        if (navigation.distanceToDestination < 1 / 64d)
            arriveAt(destination);
    }

    /** Stops at the station, makes it the current one and tells the schedule. */
    public void arriveAt(GlobalStation station) {
        navigation.cancelNavigation();
        speed = targetSpeed = 0;
        currentStation = station.id;
        runtime.destinationReached();
    }

    /**
     * The first other train on the same graph whose carriage (the line between its outer wheel
     * points) passes within 1.5 blocks of the segment start-end, with the nearest point on it.
     */
    public Pair<Train, Vec3> findCollidingTrain(Level level, Vec3 start, Vec3 end, ResourceKey<Level> dimension) {
        // The dimension argument is never read in this stub, while Create's version checks only
        // carriages in that dimension.
        for (Train other : Create.RAILWAYS.trains.values()) {
            if (other == this || other.graph == null || other.graph != graph)
                continue;
            for (Carriage carriage : other.carriages) {
                TravellingPoint lead = carriage.getLeadingPoint();
                TravellingPoint trail = carriage.getTrailingPoint();
                if (lead.edge == null || trail.edge == null)
                    continue;
                Vec3 a = lead.getPosition(graph);
                Vec3 b = trail.getPosition(graph);
                for (int i = 0; i <= 8; i++) {
                    Vec3 p = start.lerp(end, i / 8.0);
                    Vec3 q = closestOn(a, b, p);
                    if (q.distanceTo(p) < 1.5)
                        return Pair.of(other, q);
                }
            }
        }
        return null;
    }

    private static Vec3 closestOn(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len));
        return a.add(ab.scale(t));
    }

    /** Stops the train where it is and drops its destination. */
    public void crash() {
        // This stub only stops the train and drops its route; Create's crash also derails the
        // train.
        speed = 0;
        targetSpeed = 0;
        navigation.cancelNavigation();
    }

    public GlobalStation getCurrentStation() {
        if (currentStation == null || graph == null)
            return null;
        return graph.getPoint(EdgePointType.STATION, currentStation);
    }

    /** The edges under the front and rear wheel points. */
    public List<Couple<TrackNode>> getEndpointEdges() {
        List<Couple<TrackNode>> out = new ArrayList<>();
        if (carriages.isEmpty())
            return out;
        TravellingPoint front = carriages.get(0).getLeadingPoint();
        TravellingPoint back = carriages.get(carriages.size() - 1).getTrailingPoint();
        out.add(Couple.create(front.node1, front.node2));
        out.add(Couple.create(back.node1, back.node2));
        return out;
    }

    /** Path cost other trains add for this one: more for long and for standing trains. */
    public int getNavigationPenalty() {
        return carriages.size() * (speed == 0 ? 25 : 5);
    }

    public float maxSpeed() {
        // The top speed here ignores fuel; Create's Train uses a separate powered top speed while
        // it burns fuel.
        return AllConfigs.server().trains.trainTopSpeed.getF() / 20f * (float) throttle;
    }

    public boolean hasForwardConductor() {
        return forwardConductor;
    }

    public boolean hasBackwardConductor() {
        return backwardConductor;
    }

}
