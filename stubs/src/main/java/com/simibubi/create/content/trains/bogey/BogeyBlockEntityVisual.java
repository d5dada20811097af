// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual.
package com.simibubi.create.content.trains.bogey;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

/** The instanced visual of a standing bogey: its style's visual for its size, turned to the wheel angle. */
public class BogeyBlockEntityVisual extends AbstractBlockEntityVisual<AbstractBogeyBlockEntity> {
    private final BogeyVisual bogey;

    public BogeyBlockEntityVisual(VisualizationContext ctx, AbstractBogeyBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
        BogeyStyle.SizeRenderer renderer = blockEntity.getBlockState().getBlock() instanceof AbstractBogeyBlock<?> block
            ? blockEntity.getStyle().getRenderer(block.getSize()) : null;
        bogey = renderer == null || renderer.visualizer() == null ? null
            : renderer.visualizer().createVisual(ctx, partialTick, false);
    }

    @Override
    public void update(float partialTick) {
        if (bogey != null)
            bogey.update(blockEntity.getBogeyData(), blockEntity.getVirtualAngle(partialTick), new PoseStack());
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        if (bogey != null)
            bogey.collectCrumblingInstances(consumer);
    }

    @Override
    protected void _delete() {
        if (bogey != null)
            bogey.delete();
    }
}
