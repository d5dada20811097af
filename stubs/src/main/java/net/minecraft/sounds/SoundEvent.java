// Stand-in for Minecraft: net.minecraft.sounds.SoundEvent, a named sound.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float fixedRange;

    private SoundEvent(ResourceLocation location, float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    /**
     * Minecraft keeps an empty Optional here, not -1.
     */
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, -1); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
