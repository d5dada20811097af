// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBlock.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class SignalBlock extends Block implements IBE<SignalBlockEntity> {
    public SignalBlock(Properties properties) {
        super(properties);
    }

    public enum SignalType {
        ENTRY_SIGNAL, CROSS_SIGNAL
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
