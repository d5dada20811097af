// Stand-in for Create: com.simibubi.create.content.trains.track.TrackVisual.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import net.minecraft.core.BlockPos;

/**
 * The visual of a track block's curves: one part per curve starting here (Create's track models are
 * not in the assets, so a part is its curve). It keeps the block entity and positions as fields of its
 * own, as Create's does.
 */
public class TrackVisual extends AbstractBlockEntityVisual<TrackBlockEntity> {
    private final List<BezierConnection> visuals = new ArrayList<>();
    protected final TrackBlockEntity blockEntity;
    protected final BlockPos pos;
    protected final BlockPos visualPos;

    public TrackVisual(VisualizationContext ctx, TrackBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        this.visualPos = pos;
        collectConnections();
    }

    /** The curves changed: their parts are built again. */
    @Override
    public void update(float partialTick) {
        _delete();
        collectConnections();
    }

    private void collectConnections() {
        // No instances are made, so nothing is drawn; Create's visual builds tie and rail model
        // instances for each primary curve.
        for (BezierConnection connection : blockEntity.getConnections().values())
            if (connection.isPrimary())
                visuals.add(connection);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
    }

    @Override
    public void _delete() {
        visuals.clear();
    }
}
