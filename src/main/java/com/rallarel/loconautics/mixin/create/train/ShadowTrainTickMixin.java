/*
 * Gates parts of Create's Train.tick on CreateTrainShadow.isShadow. Each WrapOperation forwards
 * its call to the original only for trains that are not shadows, so a shadow train's tick still
 * runs but without those steps. Separately, the value stored into the local actual is raised by
 * GhostCreateStep.spacingOffset for every train, whether shadow or not. Two HEAD injections cancel
 * updateNavigationTarget and arriveAt for shadows, and arriveAt first reports the station to
 * GhostCreateStep.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.rallarel.loconautics.trainphysics.state.GhostCreateStep;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shadow trains skip Create's schedule runtime, navigation, passive slowdown,
 * conductor updates, mail transfer and train collisions during
 * {@code Train.tick}. Their navigation target updates are suppressed, and
 * station arrivals are handed to {@code GhostCreateStep} instead of Create.
 * The carriage spacing measurement is shifted by
 * {@code GhostCreateStep.spacingOffset}.
 */
@Mixin(value = Train.class, remap = false)
public abstract class ShadowTrainTickMixin {
    /**
     * ScheduleRuntime.tick returns void, so for a shadow train the wrapper can simply return
     * without a value and tick continues.
     */
    @WrapOperation(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/schedule/ScheduleRuntime;tick(Lnet/minecraft/world/level/Level;)V"))
    private void loconautics$ghostSkipsRuntime(ScheduleRuntime runtime, Level level, Operation<Void> original) {
        // The receiver here is the runtime, so the train is taken from this through the (Object)
        // cast.
        if (!CreateTrainShadow.isShadow((Train) (Object) this))
            original.call(runtime, level);
    }

    @WrapOperation(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/entity/Navigation;tick(Lnet/minecraft/world/level/Level;)V"))
    private void loconautics$ghostSkipsNavigation(Navigation navigation, Level level, Operation<Void> original) {
        // The receiver is the navigation object, so, as with the runtime, the shadow check uses
        // this train.
        if (!CreateTrainShadow.isShadow((Train) (Object) this))
            original.call(navigation, level);
    }

    @WrapOperation(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/entity/Train;tickPassiveSlowdown()V"))
    private void loconautics$ghostSkipsSlowdown(Train train, Operation<Void> original) {
        // Here the receiver is the train itself, so it is checked directly and no cast is needed.
        if (!CreateTrainShadow.isShadow(train))
            original.call(train);
    }

    @WrapOperation(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/entity/Train;updateConductors()V"))
    private void loconautics$ghostSkipsConductors(Train train, Operation<Void> original) {
        // The receiver is again the train, checked directly.
        if (!CreateTrainShadow.isShadow(train))
            original.call(train);
    }

    @WrapOperation(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/station/GlobalStation;runMailTransfer()V"))
    private void loconautics$ghostSkipsMail(GlobalStation station, Operation<Void> original) {
        // Mail transfer is invoked on a station, but the check is made against this train, not the
        // station.
        if (!CreateTrainShadow.isShadow((Train) (Object) this))
            original.call(station);
    }

    @WrapOperation(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/entity/Train;collideWithOtherTrains(Lnet/minecraft/world/level/Level;Lcom/simibubi/create/content/trains/entity/Carriage;)V"))
    private void loconautics$ghostSkipsCollision(Train train, Level level, Carriage carriage, Operation<Void> original) {
        // The carriage argument is forwarded unchanged when the original runs.
        if (!CreateTrainShadow.isShadow(train))
            original.call(train, level, carriage);
    }

    /**
     * Adds the train's spacing offset for the gap in front of this carriage
     * to the measured distance.
     */
    @ModifyVariable(method = "tick(Lnet/minecraft/world/level/Level;)V",
            at = @At(value = "STORE", ordinal = 1), name = "actual")
    private double loconautics$springAimsAtRealGap(double actual,
            @Local(name = "carriage") Carriage carriage) {
        // The adjustment has no isShadow check, so it applies to every train whose tick reaches
        // the second store into actual selected by ordinal 1.
        Train train = (Train) (Object) this;
        // The index passed is that of the carriage in front. For a carriage at index 2 it is 1,
        // the gap between carriages 1 and 2. The first carriage yields -1, and a carriage missing
        // from the list yields -2.
        return actual + GhostCreateStep.spacingOffset(train, train.carriages.indexOf(carriage) - 1);
    }

    @Inject(method = "updateNavigationTarget", at = @At("HEAD"), cancellable = true)
    private void loconautics$ghostKeepsItsRoute(Level level, double distance, CallbackInfo ci) {
        // Cancelling at HEAD leaves a shadow train's navigation target as it already was.
        if (CreateTrainShadow.isShadow((Train) (Object) this))
            ci.cancel();
    }

    @Inject(method = "arriveAt", at = @At("HEAD"), cancellable = true)
    private void loconautics$ghostStopsAreOurs(GlobalStation station, CallbackInfo ci) {
        // The check comes before Create's arrival logic, so for a shadow train none of that logic
        // runs.
        if (CreateTrainShadow.isShadow((Train) (Object) this)) {
            // The station is reported before cancelling, so GhostCreateStep sees every arrival
            // that Create would otherwise have handled.
            GhostCreateStep.noteCreateArrival((Train) (Object) this, station);
            ci.cancel();
        }
    }
}
