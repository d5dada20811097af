// Stand-in for Minecraft client: net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

public class Font {
}
