/*
 * Renders the turntable bearing's extra cog as one Flywheel rotating instance, on top of the base
 * kinetic visual. The constructor orients the cog and fills it from getExtraKinetics(). update
 * refreshes it from that same state, and light, crumbling and deletion all go to that single
 * instance.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.model.Models;

import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class TurntableBearingVisual extends KineticBlockEntityVisual<TurntableBearingBlockEntity> {

    private final RotatingInstance cogInstance;

    public TurntableBearingVisual(VisualizationContext context, TurntableBearingBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);

        Direction facing = blockEntity.getBlockState().getValue(BlockStateProperties.FACING);

        cogInstance = instancerProvider()
                .instancer(AllInstanceTypes.ROTATING, Models.partial(LoconauticsPartialModels.TURNTABLE_COG))
                .createInstance();
        cogInstance
                .rotateToFace(Direction.UP, facing.getOpposite())
                .setup(blockEntity.getExtraKinetics())
                .setPosition(getVisualPosition());
        // Marks the instance changed so its orientation, kinetics and position take effect.
        cogInstance.setChanged();
    }

    @Override
    public void update(float partialTick) {
        // Reapplies the extra kinetics on each update so speed changes reach the spinning cog.
        cogInstance.setup(blockEntity.getExtraKinetics()).setChanged();
    }

    @Override
    public void updateLight(float partialTick) {
        relight(cogInstance);
    }

    @Override
    protected void _delete() {
        cogInstance.delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(cogInstance);
    }
}
