/*
 * Gives the plough a redstone-lock scroll and answers whether the plough is locked. isLocked
 * resolves the scroll's current mode against the block entity's own position.
 */
package com.rallarel.loconautics.compat.create.patch;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plough block entity carrying the redstone lock scroll that {@link PloughWorldActor} checks
 * before acting.
 */
public class PloughBlockEntity extends SmartBlockEntity {

    ActorLockScroll lockScroll;

    public PloughBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // isLocked reads this field, so addBehaviours must have run before the lock is queried.
        lockScroll = new ActorLockScroll(this);
        behaviours.add(lockScroll);
    }

    public boolean isLocked() {
        // With no level there is no redstone signal to read, so the plough counts as unlocked.
        if (level == null)
            return false;
        return lockScroll.getMode().isLocked(level, worldPosition);
    }
}
