// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageBogey.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** One bogey of a carriage: its block type, its two wheel points on the graph and its drawn turn. */
public class CarriageBogey {
    public Carriage carriage;
    AbstractBogeyBlock<?> type;
    boolean upsideDown;
    CompoundTag bogeyData;
    Couple<TravellingPoint> points;
    LerpedFloat yaw = LerpedFloat.angular();
    LerpedFloat pitch = LerpedFloat.angular();
    boolean isLeading;

    public CarriageBogey(AbstractBogeyBlock<?> type, boolean upsideDown, CompoundTag bogeyData,
                         TravellingPoint point, TravellingPoint point2) {
        this.type = type;
        this.upsideDown = upsideDown;
        this.bogeyData = bogeyData == null ? new CompoundTag() : bogeyData;
        this.points = Couple.create(point, point2);
    }

    public boolean isUpsideDown() {
        return type.canBeUpsideDown() && upsideDown;
    }

    public TravellingPoint leading() {
        return points.getFirst();
    }

    public TravellingPoint trailing() {
        return points.getSecond();
    }

    /**
     * How much farther apart the two wheel points are than the bogey's wheel spacing; the trailing
     * point travels this much extra to close the gap.
     */
    public double getStress() {
        TrackGraph graph = carriage == null || carriage.train == null ? null : carriage.train.graph;
        if (graph == null || leading().edge == null || trailing().edge == null)
            return 0;
        return leading().getPosition(graph).distanceTo(trailing().getPosition(graph)) - type.getWheelPointSpacing();
    }

    /** Turns the bogey to the line through its two wheel points (yaw about up, pitch against level). */
    void updateAngles(TrackGraph graph) {
        if (leading().edge == null || trailing().edge == null)
            return;
        Vec3 diff = leading().getPosition(graph).subtract(trailing().getPosition(graph));
        if (diff.lengthSqr() == 0)
            return;
        yaw.setValue(Math.toDegrees(Math.atan2(diff.x, diff.z)));
        pitch.setValue(Math.toDegrees(Math.atan2(diff.y, Math.sqrt(diff.x * diff.x + diff.z * diff.z))));
    }
}
