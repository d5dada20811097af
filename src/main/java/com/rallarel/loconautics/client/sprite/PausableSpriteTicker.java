package com.rallarel.loconautics.client.sprite;

// Duck interface letting a SpriteTicker's animation be paused and resumed.
public interface PausableSpriteTicker {
    /**
     * The loconautics$ prefix keeps these from clashing with members of the class they are mixed
     * into.
     */
    void loconautics$setPlaying(boolean playing);
    boolean loconautics$isPlaying();
}
