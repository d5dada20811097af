// Stand-in for Minecraft client: net.minecraft.client.gui.components.CycleButton.
package net.minecraft.client.gui.components;

public class CycleButton<T> {
}
