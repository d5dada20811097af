// Stand-in for Minecraft client: net.minecraft.client.particle.ParticleEngine.
package net.minecraft.client.particle;

public class ParticleEngine {
}
