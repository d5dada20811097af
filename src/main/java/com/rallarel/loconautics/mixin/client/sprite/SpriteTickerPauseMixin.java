/*
 * Adds a playing flag to the sprite animation ticker through PausableSpriteTicker. While the flag
 * is false, tickAndUpload is cancelled at its head, so its body is skipped entirely and the sprite
 * stays on whatever frame it last uploaded. The flag starts true, so tickers run normally until
 * paused.
 */
package com.rallarel.loconautics.mixin.client.sprite;

import com.rallarel.loconautics.client.sprite.PausableSpriteTicker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$Ticker", remap = false)
public class SpriteTickerPauseMixin implements PausableSpriteTicker {

    @Unique
    private boolean loconautics$playing = true;

    @Override
    public void loconautics$setPlaying(boolean playing) {
        this.loconautics$playing = playing;
    }

    @Override
    public boolean loconautics$isPlaying() {
        return this.loconautics$playing;
    }

    @Inject(method = "tickAndUpload", at = @At("HEAD"), cancellable = true)
    private void loconautics$freezeWhenPaused(int xOffset, int yOffset, CallbackInfo ci) {
        // Read on every call, so setting the flag takes effect on the next tick.
        if (!this.loconautics$playing) {
            ci.cancel();
        }
    }
}
