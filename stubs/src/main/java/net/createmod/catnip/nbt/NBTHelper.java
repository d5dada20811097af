// Stand-in for Catnip: net.createmod.catnip.nbt.NBTHelper, reads values out of compound tags.
package net.createmod.catnip.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class NBTHelper {
    public static BlockPos readBlockPos(CompoundTag nbt, String key) {
        int[] xyz = nbt.getIntArray(key);
        if (xyz.length == 3)
            return new BlockPos(xyz[0], xyz[1], xyz[2]);
        CompoundTag pos = nbt.getCompound(key);
        return new BlockPos(pos.getInt("X"), pos.getInt("Y"), pos.getInt("Z"));
    }
}
