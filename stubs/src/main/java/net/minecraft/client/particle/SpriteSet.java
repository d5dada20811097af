// Stand-in for Minecraft client: net.minecraft.client.particle.SpriteSet.
package net.minecraft.client.particle;

public class SpriteSet {
}
