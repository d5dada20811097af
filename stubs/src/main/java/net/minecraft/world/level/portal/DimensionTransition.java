// Stand-in for Minecraft: net.minecraft.world.level.portal.DimensionTransition.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
