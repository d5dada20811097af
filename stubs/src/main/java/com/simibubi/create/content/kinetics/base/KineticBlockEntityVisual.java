// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

/** The instanced visual of a kinetic block entity. */
public abstract class KineticBlockEntityVisual<T extends KineticBlockEntity> extends AbstractBlockEntityVisual<T> {
    public KineticBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }

    /** Tints the instance red while the block's network is overstressed, white otherwise. */
    public static void applyOverstressEffect(KineticBlockEntity be, RotatingInstance instance) {
        instance.color = be.isOverStressed() ? 0xFFFF0000 : 0xFFFFFFFF;
        instance.setChanged();
    }
}
