/*
 * Adds postal state to Create's schedule runtime, exposed through PostalState: a tripped flag, a
 * repeat flag, a deposit flag and a set of UUIDs already warned. At the start of every tick,
 * CreateTrainMail.recheck gets the runtime. After a destination is reached, the repeat flag
 * decides whether the train goes back to PRE_TRANSIT for another run or the tripped state is
 * cleared.
 */
package com.rallarel.loconautics.mixin.create.schedule;

import com.rallarel.loconautics.content.trainmail.CreateTrainMail;
import com.rallarel.loconautics.content.trainmail.PostalState;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScheduleRuntime.class)
public abstract class ScheduleRuntimePostalMixin implements PostalState {

    @Shadow public ScheduleRuntime.State state;

    @Shadow public abstract void startCooldown();

    /**
     * Tripped, repeat and deposit all start false for a new runtime.
     */
    @Unique private boolean loconautics$tripped;
    @Unique private boolean loconautics$repeat;
    @Unique private boolean loconautics$deposit;
    /**
     * Owned by this runtime and handed out by reference through loconautics$warned, so callers
     * change this very set.
     */
    @Unique private final Set<UUID> loconautics$warned = new HashSet<>();

    @Override
    public boolean loconautics$tripped() {
        return loconautics$tripped;
    }

    @Override
    public void loconautics$setTripped(boolean tripped) {
        loconautics$tripped = tripped;
        // Clearing tripped also empties the warned set, so a UUID warned during one tripped period
        // can be warned again in the next.
        if (!tripped)
            loconautics$warned.clear();
    }

    @Override
    public void loconautics$setRepeat(boolean repeat) {
        loconautics$repeat = repeat;
    }

    @Override
    public boolean loconautics$repeat() {
        return loconautics$repeat;
    }

    @Override
    public boolean loconautics$deposit() {
        return loconautics$deposit;
    }

    @Override
    public void loconautics$setDeposit(boolean deposit) {
        loconautics$deposit = deposit;
    }

    @Override
    public Set<UUID> loconautics$warned() {
        return loconautics$warned;
    }

    /**
     * Injected at HEAD, so recheck sees the runtime before Create's own tick logic updates it.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void loconautics$postalRecheck(Level level, CallbackInfo ci) {
        CreateTrainMail.recheck((ScheduleRuntime) (Object) this, level);
    }

    @Inject(method = "destinationReached", at = @At("RETURN"))
    private void loconautics$postalArrival(CallbackInfo ci) {
        // Acts only when Create's destinationReached has left the runtime in POST_TRANSIT. Any
        // other state passes through unchanged.
        if (state != ScheduleRuntime.State.POST_TRANSIT)
            return;

        // A pending repeat is used up once. The flag is reset, the state is rolled back to
        // PRE_TRANSIT and the cooldown starts, while tripped stays set.
        if (loconautics$repeat) {
            loconautics$repeat = false;
            state = ScheduleRuntime.State.PRE_TRANSIT;
            startCooldown();
            return;
        }
        loconautics$setTripped(false);
    }
}
