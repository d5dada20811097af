// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visualization.VisualizationHelper, asks whether a visualizer is
// registered for a block entity's type.
package dev.engine_room.flywheel.lib.visualization;

import net.minecraft.world.level.block.entity.BlockEntity;

public class VisualizationHelper {
    public static boolean canVisualize(BlockEntity blockEntity) {
        return SimpleBlockEntityVisualizer.REGISTERED.containsKey(blockEntity.getType());
    }
}
