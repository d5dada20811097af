// Stand-in for Create: com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A kinetic block that breaks the block in front of it (drills, saws): while turning it wears the block
 * down, faster the faster it turns and the softer the block, and drops what it yields in front of it.
 */
public abstract class BlockBreakingKineticBlockEntity extends KineticBlockEntity {
    /** Wear a block takes before it breaks. */
    private static final int BREAK_PROGRESS = 10;

    protected BlockPos breakingPos;
    protected int destroyProgress;

    public BlockBreakingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract BlockPos getBreakingPos();

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || getSpeed() == 0)
            return;
        BlockPos target = getBreakingPos();
        if (!target.equals(breakingPos))
            destroyProgress = 0;
        breakingPos = target;
        BlockState stateToBreak = level.getBlockState(breakingPos);
        float hardness = stateToBreak.getDestroySpeed(level, breakingPos);
        if (!canBreak(stateToBreak, hardness)) {
            destroyProgress = 0;
            return;
        }
        // No crack animation is sent to clients here; Create shows the block's destroy progress as
        // it wears.
        destroyProgress += Mth.clamp((int) (Math.abs(getSpeed()) / 16f / Math.max(hardness, 1f)), 1, BREAK_PROGRESS);
        if (destroyProgress < BREAK_PROGRESS)
            return;
        destroyProgress = 0;
        onBlockBroken(stateToBreak);
    }

    public boolean canBreak(BlockState stateToBreak, float blockHardness) {
        return isBreakable(stateToBreak, blockHardness);
    }

    /** Breaks the block; each drop lands a little in front of the breaker. */
    public void onBlockBroken(BlockState stateToBreak) {
        // Drops appear at the exact centre here; Create scatters them slightly at random around
        // it.
        Vec3 vec = Vec3.atCenterOf(breakingPos);
        BlockHelper.destroyBlock(level, breakingPos, 1f, stack -> {
            if (stack.isEmpty())
                return;
            ItemEntity itemEntity = new ItemEntity(level, vec.x, vec.y, vec.z, stack);
            itemEntity.setDefaultPickUpDelay();
            itemEntity.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(itemEntity);
        });
    }

    /** Air, fluids and unbreakable blocks (hardness -1) cannot be broken. */
    public static boolean isBreakable(BlockState stateToBreak, float blockHardness) {
        return !(stateToBreak.isAir() || !stateToBreak.getFluidState().isEmpty() || blockHardness == -1);
    }
}
