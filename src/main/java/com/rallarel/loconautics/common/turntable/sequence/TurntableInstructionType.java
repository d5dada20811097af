/*
 * Lists the kinds of row a turntable's instruction list can hold. Each kind carries its GUI
 * background, which inputs it shows, and the limits and default of its value. The constructor
 * builds both translation keys from the constant's name. getOptions builds the selector labels in
 * declaration order, so a selector index is the ordinal, and reordering the constants changes what
 * an index means.
 */
package com.rallarel.loconautics.common.turntable.sequence;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.codecs.stream.CatnipStreamCodecBuilders;
import net.createmod.catnip.lang.Lang;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;

/**
 * What one row of a turntable's instruction list does. getOptions follows declaration order, so
 * option index i maps to ordinal i; NBT stores names.
 */
public enum TurntableInstructionType {
    /** Turn the plate by {@code value} degrees at the row's speed. */
    TURN_ANGLE("angle", AllGuiTextures.SEQUENCER_INSTRUCTION, true, true, 360, 45, 90),
    /** Wait {@code value} ticks. */
    DELAY("duration", AllGuiTextures.SEQUENCER_DELAY, true, false, 600, 20, 10),
    /** Wait for the next rising redstone edge. */
    AWAIT("", AllGuiTextures.SEQUENCER_AWAIT, false, false, 0, 0, 0),
    /** Hand the plate to the train schedule; only ever the single row of a list. */
    SCHEDULE("", AllGuiTextures.SEQUENCER_INSTRUCTION, false, false, 0, 0, 0),
    /** Stop, or start over. */
    END("", AllGuiTextures.SEQUENCER_END, false, false, 0, 0, 0);

    public static final StreamCodec<ByteBuf, TurntableInstructionType> STREAM_CODEC =
        CatnipStreamCodecBuilders.ofEnum(TurntableInstructionType.class);

    public final String translationKey;
    /** Title of the value input; only meaningful with {@link #hasValueParameter}. */
    public final String parameterKey;
    public final AllGuiTextures background;
    public final boolean hasValueParameter;
    public final boolean hasSpeedParameter;
    public final int maxValue;
    public final int shiftStep;
    public final int defaultValue;

    TurntableInstructionType(String parameterName, AllGuiTextures background, boolean hasValueParameter,
                             boolean hasSpeedParameter, int maxValue, int shiftStep, int defaultValue) {
        // Keys follow the constant name, e.g. loconautics.gui.turntable_bearing.instruction.turn_angle.angle.
        this.translationKey = "loconautics.gui.turntable_bearing.instruction." + Lang.asId(name());
        // AWAIT, SCHEDULE and END pass an empty parameter name, so their parameterKey ends in a
        // bare dot.
        this.parameterKey = translationKey + "." + parameterName;
        this.background = background;
        this.hasValueParameter = hasValueParameter;
        this.hasSpeedParameter = hasSpeedParameter;
        this.maxValue = maxValue;
        this.shiftStep = shiftStep;
        this.defaultValue = defaultValue;
    }

    /**
     * A new list is built on each call, one translated label per constant, in the order values()
     * returns.
     */
    public static List<Component> getOptions() {
        List<Component> options = new ArrayList<>();
        for (TurntableInstructionType entry : values()) {
            options.add(Component.translatable(entry.translationKey));
        }
        return options;
    }

    /** The value as the row shows it: degrees for a turn, ticks for a wait. */
    public String formatValue(int value) {
        return switch (this) {
            // Example: TURN_ANGLE with 90 gives "90°" and DELAY with 10 gives "10t"; the kinds
            // without a value print the bare number.
            case TURN_ANGLE -> value + "°";
            case DELAY -> value + "t";
            default -> String.valueOf(value);
        };
    }
}
