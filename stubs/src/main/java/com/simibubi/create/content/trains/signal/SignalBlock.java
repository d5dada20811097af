// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBlock.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Create's signal block keeps its signal type and its power in block-state properties; this stub
 * defines no such properties.
 */
public class SignalBlock extends Block implements IBE<SignalBlockEntity> {
    public SignalBlock(Properties properties) {
        super(properties);
    }

    public enum SignalType {
        ENTRY_SIGNAL, CROSS_SIGNAL
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    /** Full strength while the signal block reports power. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SignalBlockEntity signal && signal.getReportedPower() ? 15 : 0;
    }

    @Override
    public Class<SignalBlockEntity> getBlockEntityClass() {
        return SignalBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SignalBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.TRACK_SIGNAL.get();
    }
}
