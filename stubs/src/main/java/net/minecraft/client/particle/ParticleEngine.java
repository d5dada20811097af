// Stand-in for Minecraft client: net.minecraft.client.particle.ParticleEngine.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps the live particles; the break effect of a block is recorded, not spawned. */
public class ParticleEngine {
    private final List<BlockPos> destroyEffects = new ArrayList<>();

    public void destroy(BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            destroyEffects.add(pos.immutable());
        }
    }

    /** Makes a particle type's provider from the sprites of its particle file. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
