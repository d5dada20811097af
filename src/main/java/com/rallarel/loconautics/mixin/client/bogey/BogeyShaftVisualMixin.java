/*
 * Adds a shaft instance to the Flywheel bogey visual and keeps it matched to the block state. Each
 * beginFrame creates the instance when the bogey becomes shafted, rebuilds it when the horizontal
 * axis changes, and removes it when the shaft is gone. It then sets the instance's spin from the
 * kinetic endpoint that BogeyShaft finds. The light, crumbling and delete hooks extend the
 * visual's own handling to the same instance, so it is relit, cracked and freed along with the
 * visual.
 */
package com.rallarel.loconautics.mixin.client.bogey;

import com.rallarel.loconautics.content.bearingaxle.BogeyShaft;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a shaft {@link RotatingInstance} to the Flywheel bogey visual while the bogey is shafted.
 * The shaft spins with the kinetic block entity found by {@link BogeyShaft#endpoint}, and stands
 * still when there is none.
 */
@Mixin(value = BogeyBlockEntityVisual.class, remap = false)
public abstract class BogeyShaftVisualMixin extends AbstractBlockEntityVisual<AbstractBogeyBlockEntity> {

    /**
     * Null while no shaft is shown.
     */
    @Unique private RotatingInstance loconautics$shaft;
    /**
     * Records the axis the instance was built for, so a changed axis can be detected.
     */
    @Unique private Direction.Axis loconautics$shaftAxis;

    /**
     * Exists only to satisfy the superclass constructor; a mixin class is never constructed
     * itself.
     */
    protected BogeyShaftVisualMixin(VisualizationContext ctx, AbstractBogeyBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
    }

    @Inject(method = "beginFrame", at = @At("HEAD"))
    private void loconautics$syncShaft(CallbackInfo ci) {
        BlockState state = blockEntity.getBlockState();
        if (!BogeyShaft.isShafted(state)) {
            loconautics$dropShaft();
            return;
        }
        Direction.Axis axis = state.getValue(BlockStateProperties.HORIZONTAL_AXIS);
        // An axis change drops the old instance, so the block below builds a new one facing the
        // new axis.
        if (loconautics$shaft != null && loconautics$shaftAxis != axis) loconautics$dropShaft();
        if (loconautics$shaft == null) {
            loconautics$shaft = instancerProvider()
                    .instancer(AllInstanceTypes.ROTATING, Models.partial(AllPartialModels.SHAFT))
                    .createInstance();
            loconautics$shaftAxis = axis;
            // Orientation and position are set only at creation; later frames change only the
            // rotation.
            loconautics$shaft.rotateToFace(axis).setPosition(getVisualPosition()).setChanged();
            relight(loconautics$shaft);
        }
        KineticBlockEntity endpoint = BogeyShaft.endpoint(blockEntity.getLevel(), pos, axis);
        // Without an endpoint, the shaft stays in place but is stopped with zero speed and offset.
        if (endpoint == null) {
            loconautics$shaft.setRotationAxis(axis).setRotationalSpeed(0).setRotationOffset(0).setChanged();
            return;
        }
        // The shaft is set up from the endpoint block entity for this axis, with Create's
        // overstress effect applied on top, so it turns with that endpoint.
        KineticBlockEntityVisual.applyOverstressEffect(endpoint, loconautics$shaft.setup(endpoint, axis));
    }

    @Inject(method = "updateLight", at = @At("TAIL"))
    private void loconautics$relightShaft(float partialTick, CallbackInfo ci) {
        if (loconautics$shaft != null) relight(loconautics$shaft);
    }

    @Inject(method = "collectCrumblingInstances", at = @At("TAIL"))
    private void loconautics$crumbleShaft(Consumer<Instance> consumer, CallbackInfo ci) {
        if (loconautics$shaft != null) consumer.accept(loconautics$shaft);
    }

    @Inject(method = "_delete", at = @At("HEAD"))
    private void loconautics$deleteShaft(CallbackInfo ci) {
        loconautics$dropShaft();
    }

    @Unique
    private void loconautics$dropShaft() {
        // The null check lets this run every frame while the bogey is unshafted, and again on
        // delete, without freeing the instance twice.
        if (loconautics$shaft != null) {
            loconautics$shaft.delete();
            loconautics$shaft = null;
        }
    }
}
