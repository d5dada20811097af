// Stand-in for Minecraft client: net.minecraft.client.particle.ParticleRenderType.
package net.minecraft.client.particle;

/** How the particle engine batches a particle; NO_RENDER ones it never draws. */
public interface ParticleRenderType {
    /**
     * The only type in this stub; the real interface also defines the sheet types, such as
     * PARTICLE_SHEET_OPAQUE.
     */
    ParticleRenderType NO_RENDER = new ParticleRenderType() {
        @Override
        public String toString() {
            return "NO_RENDER";
        }
    };
}
