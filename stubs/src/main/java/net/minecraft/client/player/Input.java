// Stand-in for Minecraft client: net.minecraft.client.player.Input.
package net.minecraft.client.player;

/** The movement keys held this tick. */
public class Input {
    /**
     * The only key kept here; the real Input also holds the impulses and the other keys, such as
     * jumping.
     */
    public boolean shiftKeyDown;
}
