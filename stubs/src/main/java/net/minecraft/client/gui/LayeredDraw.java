// Stand-in for Minecraft client: net.minecraft.client.gui.LayeredDraw.
package net.minecraft.client.gui;

public class LayeredDraw {
    public interface Layer {
    }
}
