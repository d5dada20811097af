// Stand-in for Minecraft client: net.minecraft.client.particle.Particle.
package net.minecraft.client.particle;

public class Particle {
}
