// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualizationManager. No renderer backend
// runs here, so no level supports visualization and none has a manager.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface VisualizationManager {
    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }

    static VisualizationManager get(LevelAccessor level) {
        return null;
    }

    VisualManager<BlockEntity> blockEntities();
}
