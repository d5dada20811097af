/*
 * Gives each SpriteContents a field that remembers the ticker returned by its createTicker method,
 * exposed through SpriteTickerHolder so other code can reach a sprite's animation ticker. The
 * field stays null until createTicker runs, and can stay null if that method returns null.
 */
package com.rallarel.loconautics.mixin.client.sprite;

import com.rallarel.loconautics.client.sprite.SpriteTickerHolder;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SpriteContents.class, remap = false)
public class SpriteContentsTickerMixin implements SpriteTickerHolder {

    @Unique
    @Nullable
    private SpriteTicker loconautics$ticker;

    @Override
    @Nullable
    public SpriteTicker loconautics$getTicker() {
        return this.loconautics$ticker;
    }

    @Override
    public void loconautics$setTicker(SpriteTicker ticker) {
        this.loconautics$ticker = ticker;
    }

    /**
     * Runs after createTicker returns and stores its result; each call overwrites the previous
     * value, so only the most recent ticker is kept.
     */
    @Inject(method = "createTicker", at = @At("RETURN"))
    private void loconautics$captureTicker(CallbackInfoReturnable<SpriteTicker> cir) {
        this.loconautics$setTicker(cir.getReturnValue());
    }
}
