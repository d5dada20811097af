// Stand-in for Create: com.simibubi.create.api.contraption.BlockMovementChecks.
package com.simibubi.create.api.contraption;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Rules for which blocks a contraption takes along and how they hold to each other. */
public class BlockMovementChecks {
    /** Air and replaceable blocks (grass, water) stay behind. */
    public static boolean isMovementNecessary(BlockState state, Level world, BlockPos pos) {
        return !state.isAir() && !state.canBeReplaced();
    }

    /** Blocks that hang on a neighbour: buttons, levers, doors. */
    public static boolean isBrittle(BlockState state) {
        // Create also counts torches, ladders, signs, pressure plates, rails and carpets, among
        // others, and leaves out the grindstone; this stub knows only these two kinds.
        return state.getBlock() instanceof FaceAttachedHorizontalDirectionalBlock || state.getBlock() instanceof DoorBlock;
    }

    /** Whether the block hangs on its neighbour in that direction. */
    public static boolean isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction) {
        if (state.getBlock() instanceof DoorBlock)
            return direction == (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                ? Direction.DOWN : Direction.UP);
        if (state.getBlock() instanceof FaceAttachedHorizontalDirectionalBlock) {
            AttachFace face = state.getValue(BlockStateProperties.ATTACH_FACE);
            if (face == AttachFace.CEILING)
                return direction == Direction.UP;
            if (face == AttachFace.FLOOR)
                return direction == Direction.DOWN;
            return direction == state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        }
        return false;
    }

    /** A bogey holds other blocks only on its sticky surfaces; other blocks hold on every side. */
    public static boolean isNotSupportive(BlockState state, Direction facing) {
        // Create also treats some actors, such as drills and saws, as unsupportive on their
        // working face.
        return state.getBlock() instanceof AbstractBogeyBlock<?> && facing != Direction.UP;
    }
}
