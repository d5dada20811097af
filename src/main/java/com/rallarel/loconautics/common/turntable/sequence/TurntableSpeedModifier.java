/*
 * Enumerates the four speed settings a turntable step can carry, each with a signed multiplier, a
 * short arrow label and a translation key built from its name. getOptions returns the translated
 * names in declaration order, so an index into that list matches ordinal().
 */
package com.rallarel.loconautics.common.turntable.sequence;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.codecs.stream.CatnipStreamCodecBuilders;
import net.createmod.catnip.lang.Lang;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;

public enum TurntableSpeedModifier {
    FORWARD_FAST(2, ">>"),
    FORWARD(1, "->"),
    BACK(-1, "<-"),
    BACK_FAST(-2, "<<");

    public static final StreamCodec<ByteBuf, TurntableSpeedModifier> STREAM_CODEC =
        CatnipStreamCodecBuilders.ofEnum(TurntableSpeedModifier.class);

    /**
     * Positive values are the forward settings and negative values the backward ones, with the
     * fast settings at magnitude 2.
     */
    public final int value;
    public final Component label;
    public final String translationKey;

    TurntableSpeedModifier(int value, String label) {
        this.value = value;
        this.label = Component.literal(label);
        this.translationKey = "loconautics.gui.turntable_bearing.speed." + Lang.asId(this.name());
    }

    public static List<Component> getOptions() {
        List<Component> options = new ArrayList<>();
        for (TurntableSpeedModifier entry : values()) {
            options.add(Component.translatable(entry.translationKey));
        }
        return options;
    }
}
