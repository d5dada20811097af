// Stand-in for Create: Diesel Generators: the block of each of its engines, ticking the engine's block entity and filled by a bucket.
package com.jesz.createdieselgenerators.content.diesel_engine;

import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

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

    /** A bucket used on the engine trades a bucketful with its tank. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection())
                ? ItemInteractionResult.sidedSuccess(level.isClientSide) : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
