// Stand-in for Minecraft client: net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

public class Gui {
}
