// Stand-in for Minecraft: net.minecraft.core.particles.ParticleTypes, the vanilla particle kinds.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(true);
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> BLOCK = withoutCodecs();
    public static final ParticleType<ItemParticleOption> ITEM = withoutCodecs();
    public static final ParticleType<DustParticleOptions> DUST = withoutCodecs();

    private ParticleTypes() {
    }

    /** A particle kind whose options are only handed around in memory here, never written. */
    private static <T extends ParticleOptions> ParticleType<T> withoutCodecs() {
        return new ParticleType<>(false) {
            // Minecraft gives BLOCK, ITEM and DUST working codecs; in this stub they throw
            // UnsupportedOperationException.
            @Override public MapCodec<T> codec() { throw new UnsupportedOperationException("not serialised"); }
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { throw new UnsupportedOperationException("not serialised"); }
        };
    }
}
