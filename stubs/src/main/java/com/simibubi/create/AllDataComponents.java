// Stand-in for Create: com.simibubi.create.AllDataComponents.
package com.simibubi.create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;

/** Create's item data components the mod reads and writes. */
public class AllDataComponents {
    public static final DataComponentType<CompoundTag> TRAIN_SCHEDULE =
        DataComponentType.<CompoundTag>builder().build();
    public static final DataComponentType<BlockPos> TRACK_CONNECTING_FROM =
        DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<Boolean> TRACK_EXTENDED_CURVE =
        DataComponentType.<Boolean>builder().build();
    public static final DataComponentType<BlockPos> TRACK_TARGETING_ITEM_SELECTED_POS = DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<Boolean> TRACK_TARGETING_ITEM_SELECTED_DIRECTION = DataComponentType.<Boolean>builder().build();
}
