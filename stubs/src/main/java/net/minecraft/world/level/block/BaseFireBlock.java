// Stand-in for Minecraft: net.minecraft.world.level.block.BaseFireBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BlockState getState(BlockGetter level, BlockPos pos) {
        // Always plain fire, ignoring level and pos, unlike Minecraft, which gives soul fire above
        // soul-fire base blocks.
        return Blocks.FIRE.defaultBlockState();
    }

    /** Fire fits where there is air and the block below or beside can hold it. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        if (!level.getBlockState(pos).isAir()) {
            return false;
        }
        BlockPos below = pos.below();
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                || !level.getBlockState(pos.relative(direction.getOpposite())).getCollisionShape(level, pos.relative(direction.getOpposite())).isEmpty();
    }
}
