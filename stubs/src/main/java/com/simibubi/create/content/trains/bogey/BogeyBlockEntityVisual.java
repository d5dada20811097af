// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual.
package com.simibubi.create.content.trains.bogey;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

/**
 * The instanced visual of a standing bogey: its style's visual for its size, placed at the block's
 * centre and turned to the wheel angle every frame.
 */
public class BogeyBlockEntityVisual extends AbstractBlockEntityVisual<AbstractBogeyBlockEntity> implements SimpleDynamicVisual {
    private final PoseStack poseStack = new PoseStack();
    private final BogeyVisual bogey;

    public BogeyBlockEntityVisual(VisualizationContext ctx, AbstractBogeyBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
        // Create also turns the pose 90 degrees about up for a bogey on the X axis; this stub does
        // not.
        poseStack.translate(getVisualPosition().getX() + .5f, getVisualPosition().getY() + .5f, getVisualPosition().getZ() + .5f);
        BogeyStyle.SizeRenderer renderer = blockEntity.getBlockState().getBlock() instanceof AbstractBogeyBlock<?> block
            ? blockEntity.getStyle().getRenderer(block.getSize()) : null;
        bogey = renderer == null || renderer.visualizer() == null ? null
            : renderer.visualizer().createVisual(ctx, partialTick, false);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        updateBogey(ctx.partialTick());
    }

    @Override
    public void update(float partialTick) {
        updateBogey(partialTick);
    }

    private void updateBogey(float partialTick) {
        if (bogey != null)
            bogey.update(blockEntity.getBogeyData(), blockEntity.getVirtualAngle(partialTick), poseStack);
    }

    @Override
    public void updateLight(float partialTick) {
        if (bogey != null)
            bogey.updateLight(computePackedLight());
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
