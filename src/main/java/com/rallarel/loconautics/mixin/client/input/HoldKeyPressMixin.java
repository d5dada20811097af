/*
 * Injects at the start of KeyboardHandler.keyPress and cancels the rest of the method whenever
 * HoldInteractionManager.onInput reports that it took the key.
 */
package com.rallarel.loconautics.mixin.client.input;

import com.rallarel.loconautics.client.hold.HoldInteractionManager;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every key to the active hold before the game sees it. NeoForge's key event cannot be
 * cancelled, so a key the hold takes (an attack bound to a key) is swallowed here instead.
 */
@Mixin(KeyboardHandler.class)
public abstract class HoldKeyPressMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void loconautics$holdTakesKey(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        // The false first argument is passed with the key code, scan code and action as given; a
        // false return lets the game handle the key as usual.
        if (HoldInteractionManager.onInput(false, key, scanCode, action)) {
            ci.cancel();
        }
    }
}
