// Stand-in for Minecraft client: net.minecraft.client.multiplayer.MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The client's side of the game mode; button clicks it would send to the server are recorded. */
public class MultiPlayerGameMode {
    private final List<int[]> sentButtonClicks = new ArrayList<>();
    private boolean survival = true;

    public boolean canHurtPlayer() {
        return survival;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        sentButtonClicks.add(new int[] {containerId, buttonId});
    }
}
