// Stand-in for Minecraft client: net.minecraft.client.particle.TextureSheetParticle.
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
