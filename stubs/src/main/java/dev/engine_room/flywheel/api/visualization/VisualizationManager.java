// Stand-in for Flywheel: dev.engine_room.flywheel.api.visualization.VisualizationManager. Client levels are
// visualized (their visuals record instances, nothing is uploaded); server levels are not.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface VisualizationManager {
    static boolean supportsVisualization(LevelAccessor level) {
        // True for every client level here, while Flywheel also requires that a rendering backend
        // is on.
        return level != null && level.isClientSide();
    }

    static VisualizationManager get(LevelAccessor level) {
        return VisualizationManagerImpl.get(level);
    }

    VisualManager<BlockEntity> blockEntities();
}
