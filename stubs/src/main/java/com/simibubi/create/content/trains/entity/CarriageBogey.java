// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageBogey.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;

/** One bogey of a carriage: its block type and its two wheel points on the graph. */
public class CarriageBogey {
    public Carriage carriage;
    AbstractBogeyBlock<?> type;
    boolean upsideDown;
    CompoundTag bogeyData;
    Couple<TravellingPoint> points;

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
}
