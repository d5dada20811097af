// Stand-in for Minecraft client: net.minecraft.client.gui.screens.worldselection.WorldCreationUiState.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    public static class WorldTypeEntry {
    }
}
