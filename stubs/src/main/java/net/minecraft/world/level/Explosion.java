// Stand-in for Minecraft: net.minecraft.world.level.Explosion.
package net.minecraft.world.level;

public class Explosion {
}
