// Stand-in for Create: com.simibubi.create.AllDataComponents.
package com.simibubi.create;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/** Create's item data components the mod reads and writes. */
public class AllDataComponents {
    /** A schedule item's schedule, kept with the item (saved, and sent with it) as its tag. */
    public static final DataComponentType<CompoundTag> TRAIN_SCHEDULE = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
        Create.asResource("train_schedule"), DataComponentType.<CompoundTag>builder().persistent(new Codec<CompoundTag>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
                return ops == NbtOps.INSTANCE ? DataResult.success((T) input.copy()) : DataResult.error(() -> "A schedule is only stored as NBT");
            }

            @Override
            public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
                return input instanceof CompoundTag tag ? DataResult.success(tag.copy()) : DataResult.error(() -> "Not a compound tag: " + input);
            }
        }).build());
    /**
     * The track components are neither registered nor given a codec here, unlike Create, which
     * registers each of its data components.
     */
    public static final DataComponentType<BlockPos> TRACK_CONNECTING_FROM =
        DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<Boolean> TRACK_EXTENDED_CURVE =
        DataComponentType.<Boolean>builder().build();
    public static final DataComponentType<BlockPos> TRACK_TARGETING_ITEM_SELECTED_POS = DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<Boolean> TRACK_TARGETING_ITEM_SELECTED_DIRECTION = DataComponentType.<Boolean>builder().build();
}
