/*
 * Holds particle options for smoke: a packed RGB colour, a style, a size scale and a lift, with a
 * map codec and a network stream codec. The shorter constructors default scale and lift to 1.
 * exhaust builds a grey from a load value.
 */
package com.rallarel.loconautics.foundation.smoke;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SmokeOptions(int color, SmokeStyle style, float scale, float lift) implements ParticleOptions {
    private static final int EXHAUST_LIGHT = 0xC8;
    private static final int EXHAUST_HEAVY = 0x5A;

    public SmokeOptions(int color, SmokeStyle style) {
        this(color, style, 1.0F, 1.0F);
    }

    public SmokeOptions(int color, SmokeStyle style, float scale) {
        this(color, style, scale, 1.0F);
    }

    public static SmokeOptions exhaust(float load) {
        float clamped = Math.max(0.0F, Math.min(1.0F, load));

        // Example: load 0 gives 0xC8 (200), load 1 gives 0x5A (90), load 0.5 gives 200 − 55 = 145;
        // out-of-range loads are clamped first.
        int shade = Math.round(EXHAUST_LIGHT + (EXHAUST_HEAVY - EXHAUST_LIGHT) * clamped);

        // The same shade goes into the red, green and blue bytes.
        return new SmokeOptions((shade << 16) | (shade << 8) | shade, SmokeStyle.EXHAUST);
    }

    public static MapCodec<SmokeOptions> codec(ParticleType<SmokeOptions> type) {
        // Style is stored as its enum ordinal, so reordering SmokeStyle constants changes how
        // stored values decode; scale and lift may be omitted and default to 1.
        return RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(SmokeOptions::color),
            Codec.INT.fieldOf("style").forGetter(o -> o.style().ordinal()),
            Codec.FLOAT.optionalFieldOf("scale", 1.0F).forGetter(SmokeOptions::scale),
            Codec.FLOAT.optionalFieldOf("lift", 1.0F).forGetter(SmokeOptions::lift)
        ).apply(i, (color, style, scale, lift) -> new SmokeOptions(
            color, SmokeStyle.byId(style), scale, lift
        )));
    }

    public static StreamCodec<RegistryFriendlyByteBuf, SmokeOptions> streamCodec(ParticleType<SmokeOptions> t) {
        // This field order is the wire layout for both encoding and decoding: colour as a fixed
        // int, style ordinal as a varint, then scale and lift.
        return StreamCodec.composite(
            ByteBufCodecs.INT, SmokeOptions::color,
            ByteBufCodecs.VAR_INT, o -> o.style().ordinal(),
            ByteBufCodecs.FLOAT, SmokeOptions::scale,
            ByteBufCodecs.FLOAT, SmokeOptions::lift,
            (color, style, scale, lift) -> new SmokeOptions(
                color, SmokeStyle.byId(style), scale, lift
            )
        );
    }

    @Override
    public ParticleType<?> getType() {
        return LoconauticsRegistries.SMOKE.get();
    }
}
