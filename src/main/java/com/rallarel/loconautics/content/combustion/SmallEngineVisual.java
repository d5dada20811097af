/*
 * Draws the engine with Flywheel as two piston models and, on the head engine only, a rotating
 * half shaft. The constructor creates the pistons, syncs the shaft, poses the pistons and lights
 * them. Each frame re-poses the pistons with the partial tick. Each update creates or removes the
 * shaft as the head status changes. Light updates relight whatever exists, and deletion frees
 * every instance.
 */
package com.rallarel.loconautics.content.combustion;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The engine is a rotating shaft, shown only on the head engine, with two
 * pistons on opposite sides.
 */
public class SmallEngineVisual extends KineticBlockEntityVisual<SmallEngineBlockEntity> implements SimpleDynamicVisual {
    private final TransformedInstance leftPiston;
    private final TransformedInstance rightPiston;

    /**
     * Present only while the engine is the head; syncShaft creates and deletes it.
     */
    @Nullable
    private RotatingInstance shaft;

    public SmallEngineVisual(VisualizationContext context, SmallEngineBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);

        leftPiston = piston();
        rightPiston = piston();

        syncShaft();
        animate(partialTick);
        relight(leftPiston, rightPiston);
    }

    private TransformedInstance piston() {
        return instancerProvider().instancer(InstanceTypes.TRANSFORMED, Models.partial(EnginePistons.model(blockState)))
            .createInstance();
    }

    private void syncShaft() {
        // Not the head: any existing shaft is removed and nothing more is done.
        if (!blockEntity.isHead()) {
            if (shaft != null) {
                shaft.delete();
                shaft = null;
            }
            return;
        }
        if (shaft == null) {
            shaft = instancerProvider().instancer(AllInstanceTypes.ROTATING, Models.partial(AllPartialModels.SHAFT_HALF))
                .createInstance();
            // Turns the half-shaft model from south to the block's output side and places it at
            // the visual position.
            shaft.setup(blockEntity).setPosition(getVisualPosition())
                .rotateToFace(Direction.SOUTH, SmallEngineBlock.output(blockState))
                .setChanged();
            relight(shaft);
            return;
        }
        // Later syncs only refresh the kinetic state from the block entity; position and facing
        // stay as they were first set.
        shaft.setup(blockEntity).setChanged();
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        animate(ctx.partialTick());
    }

    /** Poses the two pistons facing opposite ways, shaking half a cycle apart. */
    private void animate(float partialTick) {
        float yaw = EnginePistons.yaw(blockState);
        pose(leftPiston, yaw, blockEntity.pistonShake(partialTick, 0f));
        // Yaw 180 degrees further and a phase of pi put the right piston opposite the left and
        // half a shake cycle apart from it.
        pose(rightPiston, yaw + 180f, blockEntity.pistonShake(partialTick, (float) Math.PI));
    }

    private void pose(TransformedInstance piston, float yaw, Vector3f shake) {
        Vec3i at = getVisualPosition();
        // Rotates about the block center and applies the shake after the rotation, so the offset
        // is in the piston's turned frame.
        piston.setIdentityTransform()
            .translate(at.getX(), at.getY(), at.getZ())
            .translate(0.5f, 0.5f, 0.5f)
            .rotateYDegrees(yaw)
            .translate(-0.5f, -0.5f, -0.5f)
            .translate(shake.x, shake.y, shake.z)
            .setChanged();
    }

    @Override
    public void update(float partialTick) {
        // Head status can change between updates, so the shaft may be created or removed here.
        syncShaft();
    }

    @Override
    public void updateLight(float partialTick) {
        if (shaft != null)
            relight(shaft);
        relight(leftPiston, rightPiston);
    }

    @Override
    protected void _delete() {
        if (shaft != null)
            shaft.delete();
        leftPiston.delete();
        rightPiston.delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<@Nullable Instance> consumer) {
        // shaft is null when the engine is not the head; the consumer accepts null.
        consumer.accept(shaft);
        consumer.accept(leftPiston);
        consumer.accept(rightPiston);
    }
}
