package com.rallarel.loconautics.client.sprite;

import net.minecraft.client.renderer.texture.SpriteTicker;

import org.jetbrains.annotations.Nullable;

// Duck interface storing a SpriteTicker on the object it is mixed into.
public interface SpriteTickerHolder {
    /**
     * Nullable: callers must handle a holder with no ticker set.
     */
    @Nullable SpriteTicker loconautics$getTicker();
    void loconautics$setTicker(SpriteTicker ticker);
}
