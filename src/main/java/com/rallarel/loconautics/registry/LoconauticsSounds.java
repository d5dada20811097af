/*
 * Declares the mod's sound events on a DeferredRegister under the loconautics namespace. Each
 * event is a variable-range sound whose location uses the same path as its registry name. The
 * holders are bound only after register has attached the DeferredRegister to the mod event bus and
 * registration has run.
 */
package com.rallarel.loconautics.registry;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LoconauticsSounds {

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "loconautics");

    public static final DeferredHolder<SoundEvent, SoundEvent> SWITCH_TOGGLE =
            SOUND_EVENTS.register("switch_toggle",
                    () -> SoundEvent.createVariableRangeEvent(LoconauticsConstants.id("switch_toggle")));

    public static final DeferredHolder<SoundEvent, SoundEvent> SMALL_ENGINE_LOOP =
            SOUND_EVENTS.register("small_engine_loop",
                    () -> SoundEvent.createVariableRangeEvent(LoconauticsConstants.id("small_engine_loop")));

    public static final DeferredHolder<SoundEvent, SoundEvent> SAFETY_VALVE_HISS =
            SOUND_EVENTS.register("safety_valve_hiss",
                    () -> SoundEvent.createVariableRangeEvent(LoconauticsConstants.id("safety_valve_hiss")));

    private LoconauticsSounds() {
    }

    /**
     * Must be given the mod event bus so that the three sound events above are registered; without
     * this call none of the holders here gets bound.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
