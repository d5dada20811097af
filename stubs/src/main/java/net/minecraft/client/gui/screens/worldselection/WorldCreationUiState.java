// Stand-in for Minecraft client: net.minecraft.client.gui.screens.worldselection.WorldCreationUiState.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * None of the game's world-creation settings or listeners are kept here, only the entry record.
 */
public class WorldCreationUiState {
    /** One choice of the world-type button: a preset, or null for a custom one. */
    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
