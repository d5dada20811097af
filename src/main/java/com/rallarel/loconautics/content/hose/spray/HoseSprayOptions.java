/*
 * Carries an ARGB colour and a suck flag for the spray particle. It supplies a map codec and a
 * network stream codec for that pair, and always reports the hose water spray particle type.
 */
package com.rallarel.loconautics.content.hose.spray;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** 水枪粒子数据: 色带 ARGB + 吸水标记. */
public record HoseSprayOptions(int color, boolean suck) implements ParticleOptions {
    /**
     * Shorthand for a particle with the suck flag off.
     */
    public HoseSprayOptions(int color) {
        this(color, false);
    }

    /**
     * The type argument is not used. A missing "suck" field decodes as false, while "color" is
     * required.
     */
    public static MapCodec<HoseSprayOptions> codec(ParticleType<HoseSprayOptions> type) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("color").forGetter(HoseSprayOptions::color),
                Codec.BOOL.optionalFieldOf("suck", false).forGetter(HoseSprayOptions::suck)
        ).apply(i, HoseSprayOptions::new));
    }

    /**
     * Encodes the colour as an int followed by the flag as a boolean; decoding reads them back in
     * the same order.
     */
    public static StreamCodec<RegistryFriendlyByteBuf, HoseSprayOptions> streamCodec(ParticleType<HoseSprayOptions> t) {
        return StreamCodec.composite(
                ByteBufCodecs.INT, HoseSprayOptions::color,
                ByteBufCodecs.BOOL, HoseSprayOptions::suck,
                HoseSprayOptions::new
        );
    }

    @Override
    public ParticleType<?> getType() {
        return LoconauticsRegistries.HOSE_WATER_SPRAY.get();
    }
}
