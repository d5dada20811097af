// Stand-in for Create: com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity.
package com.simibubi.create.content.redstone.analogLever;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create's analog lever, which keeps the lever's setting and drives its signal from it,
 * this block entity holds no lever state at all.
 */
public class AnalogLeverBlockEntity extends SmartBlockEntity {
    public AnalogLeverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }
}
