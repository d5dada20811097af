// Stand-in for Create: com.simibubi.create.content.trains.entity.Carriage.
package com.simibubi.create.content.trains.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.trains.graph.TrackGraph;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A carriage of a train: one or two bogeys, their spacing, and its entity per dimension. */
public class Carriage {
    public Train train;
    public int bogeySpacing;
    public Couple<CarriageBogey> bogeys;
    public boolean blocked;
    public MountedStorageManager storage = new MountedStorageManager();
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new HashMap<>();

    public Carriage(CarriageBogey bogey1, CarriageBogey bogey2, int bogeySpacing) {
        this.bogeySpacing = bogeySpacing;
        this.bogeys = Couple.create(bogey1, bogey2);
        bogey1.carriage = this;
        if (bogey2 != null)
            bogey2.carriage = this;
    }

    public void setTrain(Train train) {
        this.train = train;
    }

    public boolean isOnTwoBogeys() {
        return bogeys.getSecond() != null;
    }

    public CarriageBogey leadingBogey() {
        return bogeys.getFirst();
    }

    public CarriageBogey trailingBogey() {
        return isOnTwoBogeys() ? bogeys.getSecond() : leadingBogey();
    }

    public TravellingPoint getLeadingPoint() {
        return leadingBogey().leading();
    }

    public TravellingPoint getTrailingPoint() {
        return trailingBogey().trailing();
    }

    public DimensionalCarriageEntity getDimensional(ResourceKey<Level> dimension) {
        return entities.computeIfAbsent(dimension, d -> new DimensionalCarriageEntity());
    }

    public DimensionalCarriageEntity getDimensionalIfPresent(ResourceKey<Level> dimension) {
        return entities.get(dimension);
    }

    public CarriageContraptionEntity anyAvailableEntity() {
        for (DimensionalCarriageEntity dce : entities.values())
            if (dce.entity != null)
                return dce.entity;
        return null;
    }

    /**
     * Moves every wheel point of the carriage by the distance along the graph and returns how far the
     * leading point went. The points to follow (the carriage ahead's) are not used: each point steers
     * straight on by itself.
     */
    public double travel(Level level, TrackGraph graph, double distance, TravellingPoint toFollowForward,
                         TravellingPoint toFollowBackward, int type) {
        blocked = false;
        double moved = 0;
        boolean first = true;
        TravellingPoint.SteerDirection steer = train == null ? TravellingPoint.SteerDirection.NONE : train.manualSteer;
        for (CarriageBogey bogey : isOnTwoBogeys() ? List.of(leadingBogey(), trailingBogey())
            : List.of(leadingBogey()))
            for (TravellingPoint point : List.of(bogey.leading(), bogey.trailing())) {
                if (point.edge == null)
                    continue;
                double m = point.travel(graph, distance, point.steer(steer, new Vec3(0, 1, 0)), point.ignoreEdgePoints(),
                    point.ignoreTurns(), point.ignorePortals());
                blocked |= point.blocked;
                if (first)
                    moved = m;
                first = false;
            }
        return moved;
    }

    /** Places each dimension's anchors at the current wheel points. */
    public void updateContraptionAnchors() {
        if (train == null || train.graph == null)
            return;
        for (DimensionalCarriageEntity dce : entities.values()) {
            TravellingPoint lead = getLeadingPoint();
            TravellingPoint trail = getTrailingPoint();
            if (lead.edge == null || trail.edge == null)
                continue;
            Vec3 front = lead.getPosition(train.graph);
            Vec3 back = trail.getPosition(train.graph);
            dce.rotationAnchors.setFirst(front);
            dce.rotationAnchors.setSecond(back);
            dce.positionAnchor = front.add(back).scale(0.5);
        }
    }

    /** Drops the entity references of dimensions whose entity is gone. */
    public void manageEntities(ServerLevel level) {
        for (DimensionalCarriageEntity dce : entities.values())
            if (dce.entity != null && dce.entity.isRemoved())
                dce.entity = null;
    }

    /** The carriage as present in one dimension: its entity and anchors. */
    public class DimensionalCarriageEntity {
        public Vec3 positionAnchor;
        public Couple<Vec3> rotationAnchors = Couple.create(null, null);
        public CarriageContraptionEntity entity;

        public Vec3 leadingAnchor() {
            return rotationAnchors.getFirst();
        }

        public Vec3 trailingAnchor() {
            return rotationAnchors.getSecond();
        }
    }
}
