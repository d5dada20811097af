// Stand-in for Minecraft client: net.minecraft.client.gui.components.Button.
package net.minecraft.client.gui.components;

public class Button {
}
