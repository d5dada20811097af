package com.rallarel.loconautics.mixin.client.conductor;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.schedule.ScheduleReadiness;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.equipment.hats.EntityHats;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Swaps Create's train hat for a conductor's hat chosen per entity (see
 * {@link LoconauticsPartialModels#conductorsHat}), and shows the train hat on players
 * seated at the controls.
 */
@Mixin(value = EntityHats.class, remap = false)
public class ConductorHatModelMixin {

    @ModifyReturnValue(method = "getHatFor", at = @At("RETURN"))
    private static PartialModel loconautics$conductorsHat(PartialModel original, LivingEntity entity) {
        // Any hat other than the train hat is left as Create chose it.
        if (original != AllPartialModels.TRAIN_HAT) return original;
        // Only dressed as a conductor if the entity carries the train hat tag
        // or is seated at the controls.
        if (!(entity.getPersistentData().contains("TrainHat")
                || ScheduleReadiness.seatedAtControls(entity))) return original;
        // Keyed on the UUID's low bits, so each entity keeps the same conductor's hat from frame
        // to frame.
        return LoconauticsPartialModels.conductorsHat(entity.getUUID().getLeastSignificantBits());
    }

    @ModifyReturnValue(method = "shouldRenderTrainHat", at = @At("RETURN"))
    private static boolean loconautics$playerAtControls(boolean original, LivingEntity entity) {
        // Only players get the at-controls override here. Other entities keep Create's result.
        return original || entity instanceof Player && ScheduleReadiness.seatedAtControls(entity);
    }
}
