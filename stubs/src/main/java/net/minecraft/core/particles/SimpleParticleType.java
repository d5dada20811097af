// Stand-in for Minecraft: net.minecraft.core.particles.SimpleParticleType, a particle without parameters.
package net.minecraft.core.particles;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final MapCodec<SimpleParticleType> codec = new MapCodec<>() {
        @Override
        public <T> DataResult<SimpleParticleType> decode(DynamicOps<T> ops, Map<String, T> input) {
            return DataResult.success(SimpleParticleType.this);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(SimpleParticleType value, DynamicOps<T> ops, Map<String, T> out) {
            return DataResult.success(out);
        }
    };
    /**
     * The encoder writes nothing for any value passed, whereas Minecraft's unit stream codec
     * throws when asked to encode a different value.
     */
    private final StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> streamCodec = StreamCodec.of((buf, v) -> {}, buf -> this);

    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override public SimpleParticleType getType() { return this; }
    @Override public MapCodec<SimpleParticleType> codec() { return codec; }
    @Override public StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() { return streamCodec; }
}
