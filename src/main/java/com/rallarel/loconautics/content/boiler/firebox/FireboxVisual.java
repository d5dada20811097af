/*
 * Client-side Flywheel rendering of the firebox's lever arm and two doors, which swing open
 * according to the block entity's door timer. beginFrame drops the visual once its block entity is
 * gone, otherwise calls animate, which hides every part on extension blocks. A facing change
 * recomputes the yaw and the block in front, then re-registers the light sections. Each part is
 * lit with the brighter value of this block and the block in front, per channel.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.boiler.BoilerAttach;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

public class FireboxVisual extends AbstractBlockEntityVisual<FireboxBlockEntity> implements SimpleDynamicVisual {

    /**
     * Hinge points built from FireboxRenderer's x, y, z arrays.
     */
    private static final Vector3f LEVER_PIVOT = pivot(FireboxRenderer.LEVER_PIVOT);
    private static final Vector3f DOOR_PIVOT = pivot(FireboxRenderer.DOOR_PIVOT);

    /**
     * Field initializers run after the super constructor, so instancerProvider is ready and the
     * instances exist before the constructor calls animate.
     */
    private final TransformedInstance leverArm = instance(LoconauticsPartialModels.FIREBOX_LEVER_ARM);
    private final TransformedInstance doorLeft = instance(LoconauticsPartialModels.FIREBOX_DOOR_LEFT);
    private final TransformedInstance doorRight = instance(LoconauticsPartialModels.FIREBOX_DOOR_RIGHT);

    private Direction facing;
    private float yaw;
    private BlockPos openAirLightPos;
    /**
     * Lets hide zero the transforms once rather than every frame.
     */
    private boolean hidden;

    public FireboxVisual(VisualizationContext ctx, FireboxBlockEntity be, float partialTick) {
        super(ctx, be, partialTick);
        applyFacing(blockState.getValue(BlockStateProperties.HORIZONTAL_FACING));
        animate(partialTick);
    }

    private void applyFacing(Direction next) {
        facing = next;
        // Converts the facing into a model yaw, e.g. SOUTH (0) gives 180 and NORTH (180) gives 0.
        yaw = 180 - next.toYRot();
        openAirLightPos = pos.relative(next);
        // lightSections is still null during construction; setSectionCollector registers the
        // sections once it is supplied.
        if (lightSections != null) {
            collectSections();
        }
    }

    // Light is sampled from this block and the one in front of it, so both sections are tracked.
    private void collectSections() {
        long here = SectionPos.asLong(pos);
        long front = SectionPos.asLong(openAirLightPos);
        // When both blocks share a section, it is registered once.
        lightSections.sections(here == front ? LongSet.of(here) : LongSet.of(here, front));
    }

    private static Vector3f pivot(float[] at) {
        return new Vector3f(at[0], at[1], at[2]);
    }

    private TransformedInstance instance(PartialModel model) {
        // A missing baked model only logs a warning, noting whether the model JSON exists; the
        // instance is still created.
        if (model.get() == null) {
            LoconauticsConstants.LOGGER.warn("[fireboxpartial] no baked model for {}, model json present: {}",
                    model.modelLocation(),
                    Minecraft.getInstance().getResourceManager()
                            .getResource(model.modelLocation().withPath(p -> "models/" + p + ".json")).isPresent());
        }
        return instancerProvider().instancer(InstanceTypes.TRANSFORMED, Models.partial(model)).createInstance();
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // A removed or replaced block entity means this visual is outdated, so it deletes itself
        // and skips animation.
        if (stale()) {
            delete();
            return;
        }
        animate(ctx.partialTick());
    }

    private boolean stale() {
        return blockEntity.isRemoved() || level.getBlockEntity(pos) != blockEntity;
    }

    private void animate(float partialTick) {
        BlockState state = blockEntity.getBlockState();
        if (state.getValue(FireboxBlock.EXTENSION)) {
            hide();
            return;
        }
        hidden = false;

        Direction current = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (current != facing) {
            applyFacing(current);
        }

        float swing = blockEntity.getDoorOpenTime(partialTick) / 10f;
        float progress = FireboxRenderer.openProgress(swing);
        int light = brightest(
                LevelRenderer.getLightColor(level, pos),
                LevelRenderer.getLightColor(level, openAirLightPos)
        );
        // On raised blocks every part is shifted up half a block.
        float lift = state.getValue(BoilerAttach.RAISED) ? 0.5f : 0f;
        // The lever turns up to 82.1 degrees, and the doors turn 58.8 degrees in opposite
        // directions about a shared hinge, all scaled by progress.
        swingPart(leverArm, LEVER_PIVOT, 82.1f * progress, lift, light);
        swingPart(doorLeft, DOOR_PIVOT, -58.8f * progress, lift, light);
        swingPart(doorRight, DOOR_PIVOT, 58.8f * progress, lift, light);
    }

    /**
     * Takes the maximum of each channel separately: block 12 sky 0 and block 3 sky 15 give block
     * 12 sky 15.
     */
    private static int brightest(int a, int b) {
        return LightTexture.pack(
                Math.max(LightTexture.block(a), LightTexture.block(b)),
                Math.max(LightTexture.sky(a), LightTexture.sky(b))
        );
    }

    private void hide() {
        if (hidden) {
            return;
        }
        hidden = true;
        for (TransformedInstance instance : new TransformedInstance[]{leverArm, doorLeft, doorRight}) {
            instance.setZeroTransform();
            instance.setChanged();
        }
    }

    private void swingPart(TransformedInstance instance, Vector3f hinge, float degrees,
                           float lift, int light) {
        // Read right to left: the part first rotates about its hinge on Z, then turns about the
        // block centre by yaw, then moves to the block position plus lift, so the swing stays
        // correct for every facing.
        instance.setIdentityTransform()
                .translate(visualPos.getX(), visualPos.getY() + lift, visualPos.getZ())
                .translate(0.5f, 0.5f, 0.5f)
                .rotateYDegrees(yaw)
                .translate(-0.5f, -0.5f, -0.5f)
                .translate(hinge.x, hinge.y, hinge.z)
                .rotateZDegrees(degrees)
                .translate(-hinge.x, -hinge.y, -hinge.z);
        instance.light(light);
        instance.setChanged();
    }

    /**
     * The collector arrives after construction, so the light sections are registered here.
     */
    @Override
    public void setSectionCollector(SectionTrackedVisual.SectionCollector collector) {
        super.setSectionCollector(collector);
        collectSections();
    }

    @Override
    public void updateLight(float partialTick) {
        // Reruns the full animation so the new light values reach all three parts.
        animate(partialTick);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(leverArm);
        consumer.accept(doorLeft);
        consumer.accept(doorRight);
    }

    @Override
    protected void _delete() {
        leverArm.delete();
        doorLeft.delete();
        doorRight.delete();
    }
}
