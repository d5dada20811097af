// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerVisual.
package com.simibubi.create.content.processing.burner;

import java.util.function.Consumer;

import com.simibubi.create.AllPartialModels;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

/**
 * A burner's visual: each frame it is seen, the hat its blaze wears at its heat (an instance of the
 * hat model, made again when the model changes, deleted when the hat comes off). Create's blaze
 * models are not in the assets, so only the hat is instanced.
 */
public class BlazeBurnerVisual extends AbstractBlockEntityVisual<BlazeBurnerBlockEntity> implements SimpleDynamicVisual {
    private PartialModel hatModel;
    private TransformedInstance hat;

    public BlazeBurnerVisual(VisualizationContext ctx, BlazeBurnerBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
        animate(partialTick);
    }

    /** Where the hat sits above the burner's floor: a blaze below fading sinks lower. */
    static float hatHeight(BlazeBurnerBlock.HeatLevel heatLevel) {
        return heatLevel.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING) ? 0.75f : 0.6875f;
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        if (!isVisible(ctx.frustum()) || doDistanceLimitThisFrame(ctx))
            return;
        animate(ctx.partialTick());
    }

    /**
     * partialTick goes unused, and the hat keeps a fixed pose. Create's visual turns the blaze and
     * its hat with the head angle.
     */
    private void animate(float partialTick) {
        BlazeBurnerBlock.HeatLevel heatLevel = blockEntity.getHeatLevelForRender();
        PartialModel model = AllPartialModels.TRAIN_HAT;
        boolean wearsHat = blockEntity.hat && heatLevel != BlazeBurnerBlock.HeatLevel.NONE;
        if (!wearsHat)
            model = null;
        if (model != hatModel) {
            if (hat != null)
                hat.delete();
            hat = model == null ? null : instancerProvider().instancer(InstanceTypes.TRANSFORMED, Models.partial(model)).createInstance();
            hatModel = model;
        }
        if (hat != null) {
            hat.setIdentityTransform()
                .translate(getVisualPosition().getX(), getVisualPosition().getY() + hatHeight(heatLevel), getVisualPosition().getZ())
                .light(computePackedLight());
            hat.setChanged();
        }
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        if (hat != null)
            consumer.accept(hat);
    }

    @Override
    protected void _delete() {
        if (hat != null)
            hat.delete();
    }
}
