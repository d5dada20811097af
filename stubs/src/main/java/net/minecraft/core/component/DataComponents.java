// Stand-in for Minecraft: net.minecraft.core.component.DataComponents.
package net.minecraft.core.component;

public class DataComponents {
}
