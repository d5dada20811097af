// Stand-in for Create: com.simibubi.create.content.trains.track.TrackShape.
package com.simibubi.create.content.trains.track;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/** The layout of a track block: the horizontal axes its rails run along. */
public enum TrackShape implements StringRepresentable {
    /**
     * Seven shapes only; Create's also has ascending, T-junction and further crossing shapes.
     */
    NONE(),
    ZO(new Vec3(0, 0, 1)),
    XO(new Vec3(1, 0, 0)),
    PD(new Vec3(1, 0, 1)),
    ND(new Vec3(-1, 0, 1)),
    CR_O(new Vec3(1, 0, 0), new Vec3(0, 0, 1)),
    CR_D(new Vec3(1, 0, 1), new Vec3(-1, 0, 1));

    private final List<Vec3> axes;

    TrackShape(Vec3... axes) {
        this.axes = List.of(axes);
    }

    public List<Vec3> getAxes() {
        return axes;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
