// Stand-in for Create: com.simibubi.create.content.trains.track.TrackVisual.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.core.BlockPos;

/** The visual of a track block's curves: one part per curve starting here (the models need a client). */
public class TrackVisual {
    private final List<BezierConnection> visuals = new ArrayList<>();
    protected final TrackBlockEntity blockEntity;
    protected final BlockPos pos;
    protected final BlockPos visualPos;

    public TrackVisual(VisualizationContext ctx, TrackBlockEntity blockEntity, float partialTick) {
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        this.visualPos = pos;
        collectConnections();
    }

    /** The curves changed: their parts are built again. */
    public void update(float partialTick) {
        _delete();
        collectConnections();
    }

    private void collectConnections() {
        for (BezierConnection connection : blockEntity.getConnections().values())
            if (connection.isPrimary())
                visuals.add(connection);
    }

    public void _delete() {
        visuals.clear();
    }
}
