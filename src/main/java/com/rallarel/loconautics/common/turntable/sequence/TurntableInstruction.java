/*
 * Holds one step of a turntable sequence (a type, a signed speed modifier and an integer value)
 * and converts whole sequences to and from NBT and network buffers. Stored data goes through
 * write/writeList and read/readList, which cap a sequence at MAX_INSTRUCTIONS and fall back to
 * defaultList when nothing is stored. The network path uses LIST_STREAM_CODEC with the same cap.
 * sanitize normalises a sequence before use: a SCHEDULE entry anywhere reduces it to that single
 * step, and otherwise values are clamped into range, which is why isScheduleDriven needs to check
 * only the first entry.
 */
package com.rallarel.loconautics.common.turntable.sequence;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Turntable instruction stored on the controller and synced to clients/screens. */
public class TurntableInstruction {

    public static final int MAX_INSTRUCTIONS = 5;

    /**
     * Fields are written in the order type, modifier, value, and the decoder passes them to the
     * three-argument constructor in that same order.
     */
    public static final StreamCodec<ByteBuf, TurntableInstruction> STREAM_CODEC = StreamCodec.composite(
        TurntableInstructionType.STREAM_CODEC, i -> i.type,
        TurntableSpeedModifier.STREAM_CODEC, i -> i.modifier,
        ByteBufCodecs.VAR_INT, i -> i.value,
        TurntableInstruction::new
    );

    /**
     * A list longer than MAX_INSTRUCTIONS makes this codec throw when encoding or decoding,
     * whereas readList silently truncates.
     */
    public static final StreamCodec<ByteBuf, List<TurntableInstruction>> LIST_STREAM_CODEC =
        STREAM_CODEC.apply(ByteBufCodecs.list(MAX_INSTRUCTIONS));

    public TurntableInstructionType type;
    public TurntableSpeedModifier modifier;
    public int value;

    /**
     * A new step starts FORWARD with the type's own defaultValue.
     */
    public TurntableInstruction(TurntableInstructionType type) {
        this(type, TurntableSpeedModifier.FORWARD, type.defaultValue);
    }

    public TurntableInstruction(TurntableInstructionType type, TurntableSpeedModifier modifier, int value) {
        this.type = type;
        this.modifier = modifier;
        this.value = value;
    }

    public static List<TurntableInstruction> defaultList() {
        List<TurntableInstruction> list = new ArrayList<>(MAX_INSTRUCTIONS);
        list.add(new TurntableInstruction(TurntableInstructionType.TURN_ANGLE));
        list.add(new TurntableInstruction(TurntableInstructionType.END));
        return list;
    }

    /**
     * Gives the modifier's step only for types that take a speed: BACK_FAST on such a type gives
     * -2, and any other type gives 0 whatever its modifier.
     */
    public int signedSpeedModifier() {
        return type.hasSpeedParameter ? modifier.value : 0;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", type.name());
        tag.putString("Modifier", modifier.name());
        tag.putInt("Value", value);
        return tag;
    }

    /**
     * A type name that matches no constant becomes END, and an unknown modifier becomes FORWARD.
     */
    public static TurntableInstruction read(CompoundTag tag) {
        TurntableInstructionType type = enumOrDefault(
            TurntableInstructionType.class,
            tag.getString("Type"),
            TurntableInstructionType.END
        );
        TurntableSpeedModifier modifier = enumOrDefault(
            TurntableSpeedModifier.class,
            tag.getString("Modifier"),
            TurntableSpeedModifier.FORWARD
        );
        return new TurntableInstruction(type, modifier, tag.getInt("Value"));
    }

    public static ListTag writeList(List<TurntableInstruction> instructions) {
        ListTag list = new ListTag();
        for (TurntableInstruction instruction : instructions) {
            list.add(instruction.write());
        }
        return list;
    }

    public static List<TurntableInstruction> readList(ListTag list) {
        List<TurntableInstruction> instructions = new ArrayList<>(MAX_INSTRUCTIONS);
        // Entries past MAX_INSTRUCTIONS are dropped, and an empty tag list yields defaultList.
        for (int i = 0; i < list.size() && i < MAX_INSTRUCTIONS; i++) {
            instructions.add(read(list.getCompound(i)));
        }
        return instructions.isEmpty() ? defaultList() : instructions;
    }

    public static boolean isScheduleDriven(List<TurntableInstruction> instructions) {
        return !instructions.isEmpty() && instructions.get(0).type == TurntableInstructionType.SCHEDULE;
    }

    public static List<TurntableInstruction> sanitize(List<TurntableInstruction> instructions) {
        if (instructions.isEmpty()) {
            return defaultList();
        }
        for (TurntableInstruction instruction : instructions) {
            if (instruction.type == TurntableInstructionType.SCHEDULE) {
                List<TurntableInstruction> only = new ArrayList<>(1);
                only.add(new TurntableInstruction(TurntableInstructionType.SCHEDULE));
                return only;
            }
        }
        // The copy shares its instruction objects with the input, so the clamping below also
        // changes the caller's instances.
        List<TurntableInstruction> copy = new ArrayList<>(instructions.subList(0, Math.min(instructions.size(), MAX_INSTRUCTIONS)));
        for (TurntableInstruction instruction : copy) {
            if (instruction.type.hasValueParameter) {
                // For example, a value of 0 becomes 1, and anything above the type's maxValue
                // becomes maxValue.
                instruction.value = Math.clamp(instruction.value, 1, instruction.type.maxValue);
            }
        }
        return copy;
    }

    private static <E extends Enum<E>> E enumOrDefault(Class<E> clazz, String name, E fallback) {
        for (E value : clazz.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return fallback;
    }
}
