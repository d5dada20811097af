// Stand-in for Ponder: net.createmod.ponder.api.scene.EffectInstructions, scene steps for particles and indicators.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

public interface EffectInstructions {
    void indicateRedstone(BlockPos pos);

    void indicateSuccess(BlockPos pos);

    void emitParticles(Vec3 location, Emitter emitter, float amountPerCycle, int cycles);

    <T extends ParticleOptions> Emitter simpleParticleEmitter(T data, Vec3 motion);

    /** The particle and motion of one emission. */
    record Emitter(ParticleOptions data, Vec3 motion) {
    }
}
