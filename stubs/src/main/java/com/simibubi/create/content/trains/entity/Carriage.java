// Stand-in for Create: com.simibubi.create.content.trains.entity.Carriage.
package com.simibubi.create.content.trains.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.AllEntityTypes;
import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.trains.graph.TrackGraph;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A carriage of a train: one or two bogeys, their spacing, and its entity per dimension. */
public class Carriage {
    public Train train;
    public int bogeySpacing;
    public Couple<CarriageBogey> bogeys;
    public boolean blocked;
    public MountedStorageManager storage = new MountedStorageManager();
    private CarriageContraption contraption;
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new HashMap<>();

    public Carriage(CarriageBogey bogey1, CarriageBogey bogey2, int bogeySpacing) {
        this.bogeySpacing = bogeySpacing;
        this.bogeys = Couple.create(bogey1, bogey2);
        bogey1.carriage = this;
        bogey1.isLeading = true;
        if (bogey2 != null)
            bogey2.carriage = this;
    }

    /** The blocks the carriage carries; its entity in each dimension carries them. */
    public void setContraption(Level level, CarriageContraption contraption) {
        this.contraption = contraption;
        storage = contraption.getStorage();
        DimensionalCarriageEntity dce = getDimensional(level.dimension());
        if (dce.entity != null) {
            dce.entity.setContraption(contraption);
            contraption.entity = dce.entity;
        }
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
     * Moves every wheel point of the carriage by the distance along the graph, steered by the train's
     * navigation, and returns how far the leading point went. The trailing bogey also closes the
     * difference between the measured anchor distance and the bogey spacing, and each bogey's
     * trailing point its own stress. The points to follow (the carriage ahead's) are not used.
     */
    public double travel(Level level, TrackGraph graph, double distance, TravellingPoint toFollowForward,
                         TravellingPoint toFollowBackward, int type) {
        blocked = false;
        double anchorCorrection = isOnTwoBogeys() ? getAnchorDiff() - bogeySpacing : 0;
        double moved = travelBogey(graph, leadingBogey(), distance);
        if (isOnTwoBogeys())
            travelBogey(graph, trailingBogey(), distance + anchorCorrection);
        return moved;
    }

    private double travelBogey(TrackGraph graph, CarriageBogey bogey, double distance) {
        double stress = bogey.getStress();
        double moved = travelPoint(graph, bogey.leading(), distance);
        travelPoint(graph, bogey.trailing(), distance + stress);
        return moved;
    }

    private double travelPoint(TrackGraph graph, TravellingPoint point, double distance) {
        if (point.edge == null)
            return 0;
        TravellingPoint.ITrackSelector selector = train == null
            ? point.steer(TravellingPoint.SteerDirection.NONE, new Vec3(0, 1, 0)) : train.navigation.control(point);
        double moved = point.travel(graph, distance, selector, point.ignoreEdgePoints(), point.ignoreTurns(),
            point.ignorePortals());
        blocked |= point.blocked;
        return moved;
    }

    /** The measured distance between the leading points of the two bogeys; the spacing when unknown. */
    public double getAnchorDiff() {
        TravellingPoint front = leadingBogey().leading();
        TravellingPoint back = trailingBogey().leading();
        if (train == null || train.graph == null || front.edge == null || back.edge == null)
            return bogeySpacing;
        return front.getPosition(train.graph).distanceTo(back.getPosition(train.graph));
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
        leadingBogey().updateAngles(train.graph);
        if (isOnTwoBogeys())
            trailingBogey().updateAngles(train.graph);
    }

    /**
     * Keeps the carriage's entity in the level: drops a removed one, spawns one at the anchors when
     * there is none, and lines it up with the anchors.
     */
    public void manageEntities(Level level) {
        DimensionalCarriageEntity dce = getDimensional(level.dimension());
        if (dce.entity != null && dce.entity.isRemoved())
            dce.entity = null;
        if (dce.entity == null && dce.positionAnchor != null)
            dce.createEntity(level, true);
        if (dce.entity != null)
            dce.alignEntity(dce.entity);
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

        /** Spawns the carriage's entity for this dimension at the position anchor. */
        public void createEntity(Level level, boolean loadPassengers) {
            // The loadPassengers argument is ignored here; in Create it decides whether passengers
            // saved with the carriage are put back on the new entity.
            CarriageContraptionEntity created = new CarriageContraptionEntity(AllEntityTypes.CARRIAGE_CONTRAPTION.get(), level);
            created.trainId = train == null ? null : train.id;
            alignEntity(created);
            if (contraption != null) {
                created.setContraption(contraption);
                contraption.entity = created;
            }
            entity = created;
            level.addFreshEntity(created);
        }

        /** Places the entity at the position anchor. */
        public void alignEntity(CarriageContraptionEntity entity) {
            entity.setPos(positionAnchor.x, positionAnchor.y, positionAnchor.z);
            entity.setOrientation(leadingAnchor(), trailingAnchor());
        }
    }
}
