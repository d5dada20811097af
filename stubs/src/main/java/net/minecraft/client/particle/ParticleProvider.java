// Stand-in for Minecraft client: net.minecraft.client.particle.ParticleProvider.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
