// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.handle.HandleBlock, a handle a player takes hold of to pull its body.
package dev.simulated_team.simulated.content.blocks.handle;

import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class HandleBlock extends Block implements IBE<HandleBlockEntity> {
    public HandleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        HandleBlockEntity handle = this.getBlockEntity(level, pos);
        if (handle == null) return InteractionResult.PASS;
        if (!level.isClientSide) handle.grab(player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public Class<HandleBlockEntity> getBlockEntityClass() {
        return HandleBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HandleBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.HANDLE.get();
    }
}
