// Stand-in for Minecraft: net.minecraft.core.component.DataComponentPatch.
package net.minecraft.core.component;

public class DataComponentPatch {
}
