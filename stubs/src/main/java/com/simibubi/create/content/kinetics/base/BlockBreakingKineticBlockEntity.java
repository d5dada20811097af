// Stand-in for Create: com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A kinetic block that breaks the block in front of it (drills, saws). */
public abstract class BlockBreakingKineticBlockEntity extends KineticBlockEntity {
    public BlockBreakingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Air, fluids and unbreakable blocks (hardness -1) cannot be broken. */
    public static boolean isBreakable(BlockState stateToBreak, float blockHardness) {
        return !(stateToBreak.isAir() || !stateToBreak.getFluidState().isEmpty() || blockHardness == -1);
    }
}
