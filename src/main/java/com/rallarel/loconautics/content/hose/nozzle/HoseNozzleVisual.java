/*
 * A Flywheel visual that keeps one transformed instance per handlebar, each built from that bar's
 * partial model. Both are posed with the same hinge rotation as the fallback renderer. The
 * constructor poses them once. After that, beginFrame and updateLight both go through animate,
 * which reads the fold amount and the light at the block. The two instances belong to this visual:
 * they are offered for crumbling and freed in _delete.
 */
package com.rallarel.loconautics.content.hose.nozzle;

import com.rallarel.loconautics.client.LoconauticsPartialModels;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.function.Consumer;

import net.minecraft.client.renderer.LevelRenderer;

/**
 * Flywheel counterpart of {@link HoseNozzleRenderer}; poses both handlebars
 * every frame from the nozzle's fold amount.
 */
public class HoseNozzleVisual extends AbstractBlockEntityVisual<HoseNozzleBlockEntity>
        implements SimpleDynamicVisual {
    private final TransformedInstance left;
    private final TransformedInstance right;

    public HoseNozzleVisual(VisualizationContext ctx, HoseNozzleBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
        left = instance(LoconauticsPartialModels.HOSE_NOZZLE_HANDLEBAR_LEFT);
        right = instance(LoconauticsPartialModels.HOSE_NOZZLE_HANDLEBAR_RIGHT);
        // Posing at construction gives the bars a transform and light before the first beginFrame.
        animate(partialTick);
    }

    private TransformedInstance instance(PartialModel model) {
        return instancerProvider()
                .instancer(InstanceTypes.TRANSFORMED, Models.partial(model))
                .createInstance();
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // If the block entity is gone or another one now sits at pos, the instances are freed and
        // no pose is applied.
        if (blockEntity.isRemoved() || level.getBlockEntity(pos) != blockEntity) {
            delete();
            return;
        }
        animate(ctx.partialTick());
    }

    private void animate(float partialTick) {
        float fold = blockEntity.getHandlebarFold(partialTick);
        // Light is sampled again on every animate, so a light update needs nothing beyond a
        // re-pose.
        int light = LevelRenderer.getLightColor(level, pos);
        swing(left, HoseNozzleHandlebars.LEFT_PIVOT_X,
                -HoseNozzleHandlebars.RETRACT_DEGREES * fold, light);
        swing(right, HoseNozzleHandlebars.RIGHT_PIVOT_X,
                HoseNozzleHandlebars.RETRACT_DEGREES * fold, light);
    }

    private void swing(TransformedInstance instance, float pivotX, float degrees, int light) {
        // The transform is reset first because the following calls compose onto it; without the
        // reset, rotations would pile up frame after frame. The visual position comes before the
        // hinge rotation because instance transforms are in render space.
        instance.setIdentityTransform()
                .translate(visualPos.getX(), visualPos.getY(), visualPos.getZ())
                .translate(pivotX, HoseNozzleHandlebars.PIVOT_Y, 0f)
                .rotateZDegrees(degrees)
                .translate(-pivotX, -HoseNozzleHandlebars.PIVOT_Y, 0f)
                .light(light)
                .setChanged();
    }

    @Override
    public void updateLight(float partialTick) {
        // A light change reuses the full pose step, because light is set together with the
        // transform.
        animate(partialTick);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        // Both bars receive the block-breaking crack overlay.
        consumer.accept(left);
        consumer.accept(right);
    }

    @Override
    protected void _delete() {
        left.delete();
        right.delete();
    }
}
