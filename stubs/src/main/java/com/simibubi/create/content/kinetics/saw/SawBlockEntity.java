// Stand-in for Create: com.simibubi.create.content.kinetics.saw.SawBlockEntity.
package com.simibubi.create.content.kinetics.saw;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A saw breaks the block it faces; a log it breaks brings down the whole trunk joined to it. */
public class SawBlockEntity extends BlockBreakingKineticBlockEntity {
    private static final TagKey<Block> LOGS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("logs"));
    /** The most logs one cut brings down. */
    private static final int MAX_TREE = 256;

    public SawBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected BlockPos getBreakingPos() {
        return getBlockPos().relative(getBlockState().getValue(SawBlock.FACING));
    }

    @Override
    public void onBlockBroken(BlockState stateToBreak) {
        // Only connected logs come down in this stub, unlike Create's tree cutter, which also
        // brings down the tree's leaves.
        if (!stateToBreak.is(LOGS) || !(level instanceof ServerLevel server)) {
            super.onBlockBroken(stateToBreak);
            return;
        }
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> tree = new HashSet<>();
        queue.add(breakingPos);
        tree.add(breakingPos);
        while (!queue.isEmpty()) {
            BlockPos log = queue.poll();
            BlockState state = level.getBlockState(log);
            for (ItemStack stack : Block.getDrops(state, server, log, level.getBlockEntity(log), null, ItemStack.EMPTY))
                dropItemFromCutTree(log, stack);
            level.removeBlock(log, false);
            for (BlockPos next : BlockPos.betweenClosed(log.offset(-1, 0, -1), log.offset(1, 1, 1)))
                if (tree.size() < MAX_TREE && level.getBlockState(next).is(LOGS) && tree.add(next.immutable()))
                    queue.add(next.immutable());
        }
    }

    /** A felled log's drop lands where the log stood. */
    public void dropItemFromCutTree(BlockPos pos, ItemStack stack) {
        Vec3 at = Vec3.atCenterOf(pos);
        ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }
}
