// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyVisualizer.
package com.simibubi.create.content.trains.bogey;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

/** Makes the visual of a bogey size. */
public interface BogeyVisualizer {
    BogeyVisual createVisual(VisualizationContext ctx, float partialTick, boolean inContraption);
}
