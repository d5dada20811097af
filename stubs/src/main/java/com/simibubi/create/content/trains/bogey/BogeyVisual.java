// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyVisual.
package com.simibubi.create.content.trains.bogey;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.Instance;
import net.minecraft.nbt.CompoundTag;

/** The instanced visual of one bogey. */
public interface BogeyVisual {
    void update(CompoundTag bogeyData, float wheelAngle, PoseStack poseStack);

    void hide();

    void updateLight(int packedLight);

    void collectCrumblingInstances(Consumer<Instance> consumer);

    void delete();
}
