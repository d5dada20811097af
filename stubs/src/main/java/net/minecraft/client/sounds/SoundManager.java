// Stand-in for Minecraft client: net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * There is no sound engine: played sounds are recorded. A sound that updates itself keeps playing,
 * ticked once a client tick, until it stops.
 */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<AbstractTickableSoundInstance> tickingSounds = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) {
            tickingSounds.add(tickable);
        }
    }

    /** Each playing sound that updates itself ticks; the stopped ones end. */
    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (AbstractTickableSoundInstance sound : List.copyOf(tickingSounds)) {
            if (!sound.isStopped()) {
                sound.tick();
            }
        }
        tickingSounds.removeIf(AbstractTickableSoundInstance::isStopped);
    }

    /** Whether the sound is still playing: a sound that updates itself until it stops. */
    public boolean isActive(SoundInstance sound) {
        // Only a ticking sound is active here; in Minecraft a played simple sound is active too,
        // until the engine finishes it.
        return sound instanceof AbstractTickableSoundInstance tickable && tickingSounds.contains(tickable);
    }
}
