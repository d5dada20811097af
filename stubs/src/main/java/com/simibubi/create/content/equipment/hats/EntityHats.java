// Stand-in for Create: com.simibubi.create.content.equipment.hats.EntityHats.
package com.simibubi.create.content.equipment.hats;

import com.simibubi.create.AllPartialModels;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.entity.LivingEntity;

/** Which hat an entity is drawn wearing: the train hat while it conducts a train. */
public class EntityHats {
    public static PartialModel getHatFor(LivingEntity entity) {
        return shouldRenderTrainHat(entity) ? AllPartialModels.TRAIN_HAT : null;
    }

    public static boolean shouldRenderTrainHat(LivingEntity entity) {
        return entity.getPersistentData().contains("TrainHat");
    }
}
