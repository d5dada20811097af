// Stand-in for Minecraft client: net.minecraft.client.gui.components.OptionsList.
package net.minecraft.client.gui.components;

public class OptionsList {
}
