/*
 * Starts a looping sound for a running engine outside Ponder levels, and replaces it with a fresh
 * one if it stopped while the engine still runs.
 */
package com.rallarel.loconautics.content.combustion;

import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Keeps one looping thrum per running engine. */
@OnlyIn(Dist.CLIENT)
final class SmallEngineSounds {
    /**
     * Weak keys let entries for engines held nowhere else be dropped.
     */
    private static final Map<SmallEngineBlockEntity, SmallEngineSound> ACTIVE = new WeakHashMap<>();

    private SmallEngineSounds() {
    }

    static void tick(SmallEngineBlockEntity engine, boolean running) {
        SmallEngineSound sound = ACTIVE.get(engine);
        // No sound for engines inside Ponder scenes.
        if (running && !(engine.getLevel() instanceof PonderLevel)
            && (sound == null || sound.isStopped())) {
            sound = new SmallEngineSound(engine);
            ACTIVE.put(engine, sound);
            Minecraft.getInstance().getSoundManager().play(sound);
        } else if (!running && sound != null && sound.isStopped()) {
            ACTIVE.remove(engine);
        }
    }
}
