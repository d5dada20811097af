package com.rallarel.loconautics.content.controls.panel.target;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.StringRepresentable;

/**
 * How a redstone part drives its target.
 *
 * @param kind       Binary drive or analogue signal passthrough.
 * @param threshold  Part signal at or above which a binary drive reports full power, on a
 *                   {@link #MAX_SIGNAL} scale.
 */
public record RedstoneTarget(Kind kind, int threshold) {
    public static final int MAX_SIGNAL = 15;

    /**
     * The threshold defaults to 1 and must lie in 1..15; values outside that range fail to decode.
     */
    public static final Codec<RedstoneTarget> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Kind.CODEC.fieldOf("kind").forGetter(RedstoneTarget::kind),
        Codec.intRange(1, MAX_SIGNAL).optionalFieldOf("threshold", 1).forGetter(RedstoneTarget::threshold)
    ).apply(instance, RedstoneTarget::new));

    public enum Kind implements StringRepresentable {
        BINARY("binary"),
        ANALOG("analog");

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        public String getSerializedName() {
            return this.id;
        }
    }

    /** The target's output level for a part signal, within 0 to {@link #MAX_SIGNAL}. */
    public int level(int partSignal) {
        // Clamps to the redstone range, so -3 gives 0 and 20 gives 15.
        if (this.kind == Kind.ANALOG) return Math.max(0, Math.min(MAX_SIGNAL, partSignal));
        // With threshold 8, a signal of 8 gives 15 and 7 gives 0. The default threshold of 1 makes
        // any positive signal full power.
        return partSignal >= this.threshold ? MAX_SIGNAL : 0;
    }
}
