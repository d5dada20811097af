/*
 * Drives the gear through Flywheel instances instead of drawing it each frame. Instances for every
 * wheel pair count are created up front and start collapsed. update poses only the set for the
 * current count and collapses the previously shown set when the count changes, using the same
 * bone-chain transform as BoilerBogeyRenderer but starting from the given pose. Light, crumbling
 * and deletion go to every instance through the all list.
 */
package com.rallarel.loconautics.client.boilerbogey;

import com.rallarel.loconautics.client.BoilerBogeyPartials;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyWheels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.BogeyVisual;
import com.simibubi.create.foundation.render.SpecialModels;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class BoilerBogeyVisual implements BogeyVisual {
    /**
     * Every instance created, in creation order; used for light, crumbling, hiding and deletion.
     */
    private final List<TransformedInstance> all = new ArrayList<>();
    /**
     * Indexed by wheel pair count, then by part; filled in the constructor.
     */
    private final TransformedInstance[][] parts = new TransformedInstance[BoilerBogeyGearData.BY_PAIRS.length][];
    private final TransformedInstance[][] statics = new TransformedInstance[BoilerBogeyGearData.BY_PAIRS.length][];
    private final BoilerBogeyGear.Sample sample = new BoilerBogeyGear.Sample();
    /**
     * Pair count whose instances currently hold live transforms, or -1 when none do.
     */
    private int shown = -1;

    public BoilerBogeyVisual(VisualizationContext ctx, float partialTick, boolean inContraption) {
        for (int pairs = 0; pairs < this.parts.length; pairs++) {
            this.parts[pairs] = create(ctx, BoilerBogeyPartials.GEAR_PART[pairs]);
            this.statics[pairs] = create(ctx, BoilerBogeyPartials.GEAR_STATIC[pairs]);
        }
        for (TransformedInstance instance : this.all) {
            // A zero transform collapses each instance, so nothing draws until update poses it.
            instance.setZeroTransform().setChanged();
        }
    }

    private TransformedInstance[] create(VisualizationContext ctx, PartialModel[] models) {
        TransformedInstance[] out = new TransformedInstance[models.length];
        for (int i = 0; i < models.length; i++) {
            // Each model gets its own instancer and a single instance, using the model from
            // SpecialModels.smoothLit.
            out[i] = ctx.instancerProvider().instancer(InstanceTypes.TRANSFORMED, SpecialModels.smoothLit(models[i])).createInstance();
            this.all.add(out[i]);
        }
        return out;
    }

    @Override
    public void update(CompoundTag data, float wheelAngle, PoseStack poseStack) {
        int pairs = BoilerBogeyWheels.read(data);
        float turn = BoilerBogeyWheels.pistonsRear(data) ? 180f : 0f;
        float wheel = turn == 0f ? wheelAngle : -wheelAngle;

        // only the instances of the current wheel count stay visible
        if (this.shown != pairs) {
            if (this.shown >= 0) {
                hide(this.shown);
            }
            this.shown = pairs;
        }

        BoilerBogeyGearVariant gear = BoilerBogeyGear.variant(pairs);
        BoilerBogeyGear.sample(gear, wheel, this.sample);

        TransformedInstance[] moving = this.parts[pairs];
        for (int i = 0; i < moving.length; i++) {
            // setTransform restarts from the incoming pose on each update, so transforms do not
            // pile up across frames.
            TransformedInstance instance = moving[i].setTransform(poseStack).rotateYDegrees(turn);
            // Same root-first chain walk as the renderer: the bone's offset, then its turn about
            // the bone pivot, in sixteenths of a block.
            for (int k : gear.chain[gear.partBone[i]]) {
                float[] pivot = gear.origin[k];
                instance.translate(this.sample.x[k] / 16f, this.sample.y[k] / 16f, this.sample.z[k] / 16f)
                        .translate(pivot[0] / 16f, pivot[1] / 16f, pivot[2] / 16f)
                        .rotateXDegrees(this.sample.turn[k])
                        .translate(-pivot[0] / 16f, -pivot[1] / 16f, -pivot[2] / 16f);
            }
            float[] center = gear.partCenter[i];
            instance.translate(center[0] / 16f, center[1] / 16f, center[2] / 16f)
                    .translate(-0.5f, -0.5f, -0.5f)
                    .setChanged();
        }

        TransformedInstance[] fixed = this.statics[pairs];
        for (int i = 0; i < fixed.length; i++) {
            float[] center = gear.staticCenter[i];
            fixed[i].setTransform(poseStack)
                    .rotateYDegrees(turn)
                    .translate(center[0] / 16f, center[1] / 16f, center[2] / 16f)
                    .translate(-0.5f, -0.5f, -0.5f)
                    .setChanged();
        }
    }

    private void hide(int pairs) {
        for (TransformedInstance instance : this.parts[pairs]) {
            instance.setZeroTransform().setChanged();
        }
        for (TransformedInstance instance : this.statics[pairs]) {
            instance.setZeroTransform().setChanged();
        }
    }

    @Override
    public void hide() {
        // Resetting shown makes the next update treat its count as newly shown.
        this.shown = -1;
        for (TransformedInstance instance : this.all) {
            instance.setZeroTransform().setChanged();
        }
    }

    @Override
    public void updateLight(int packedLight) {
        for (TransformedInstance instance : this.all) {
            // Hidden sets get the light as well, so they are already lit when a count change shows
            // them.
            instance.light(packedLight).setChanged();
        }
    }

    @Override
    public void collectCrumblingInstances(Consumer<@Nullable Instance> consumer) {
        this.all.forEach(consumer);
    }

    @Override
    public void delete() {
        for (TransformedInstance instance : this.all) {
            instance.delete();
        }
    }
}
