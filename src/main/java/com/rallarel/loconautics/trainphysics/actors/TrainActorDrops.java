package com.rallarel.loconautics.trainphysics.actors;

import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.storage.CarriageStorage;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Puts machine drops into the storage of the train carriage containing the machine. */
public final class TrainActorDrops {
    private TrainActorDrops() {}

    /**
     * Inserts the stack into the train carriage containing the machine's position.
     * Returns the result of the insertion; false when the position is not on a train.
     */
    public static boolean depositInPlace(Level level, BlockPos machinePos, ItemStack stack) {
        // Client levels, null positions and empty stacks return false before any sub-level lookup.
        if (!(level instanceof ServerLevel serverLevel)
                || machinePos == null || stack == null || stack.isEmpty()) {
            return false;
        }
        // Positions outside any server sub-level return false.
        if (!(Sable.HELPER.getContaining(serverLevel, machinePos) instanceof ServerSubLevel sub)) {
            return false;
        }
        // A sub-level that is not registered as a train returns false, and nothing is inserted.
        if (SableTrainRegistry.bySubLevel(sub.getUniqueId()) == null) return false;
        return CarriageStorage.insert(sub, machinePos, stack);
    }
}
