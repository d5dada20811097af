// Stand-in for Create: Diesel Generators: the block of each of its engines, ticking the engine's block entity.
package com.jesz.createdieselgenerators.content.diesel_engine;

import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.function.Supplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class DieselEngineBlock<T extends SmartBlockEntity> extends Block implements IBE<T> {
    private final Class<T> type;
    private final Supplier<BlockEntityType<T>> blockEntityType;

    public DieselEngineBlock(Properties properties, Class<T> type, Supplier<BlockEntityType<T>> blockEntityType) {
        super(properties);
        this.type = type;
        this.blockEntityType = blockEntityType;
    }

    @Override
    public Class<T> getBlockEntityClass() {
        return this.type;
    }

    @Override
    public BlockEntityType<? extends T> getBlockEntityType() {
        return this.blockEntityType.get();
    }
}
