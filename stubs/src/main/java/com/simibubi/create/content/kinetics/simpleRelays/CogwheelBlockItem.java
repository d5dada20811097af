// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.CogwheelBlockItem.
package com.simibubi.create.content.kinetics.simpleRelays;

import java.util.function.Predicate;

import com.simibubi.create.content.kinetics.base.IRotate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class CogwheelBlockItem extends BlockItem {
    public CogwheelBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Places a cog of the matching size on the clicked face of a block with integrated cogs, turning about that block's axis. */
    public abstract static class IntegratedCogHelper implements IPlacementHelper {
        protected abstract boolean large();

        @Override
        public Predicate<ItemStack> getItemPredicate() {
            return stack -> ICogWheel.isDedicatedCogItem(stack) && ICogWheel.isLargeCogItem(stack) == large();
        }

        @Override
        public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
            Direction face = ray.getDirection();
            BlockPos target = pos.relative(face);
            if (!level.getBlockState(target).canBeReplaced() || !(state.getBlock() instanceof IRotate block))
                return PlacementOffset.fail();
            Direction.Axis axis = block.getRotationAxis(state);
            return PlacementOffset.success(target, s -> s.setValue(BlockStateProperties.AXIS, axis));
        }
    }

    public static class IntegratedLargeCogHelper extends IntegratedCogHelper {
        @Override
        protected boolean large() {
            return true;
        }

        @Override
        public Predicate<BlockState> getStatePredicate() {
            // No state matches in this stub, so this helper never places a cog, unlike Create,
            // where it matches blocks that have cogs built in.
            return state -> false;
        }
    }

    public static class IntegratedSmallCogHelper extends IntegratedCogHelper {
        @Override
        protected boolean large() {
            return false;
        }

        @Override
        public Predicate<BlockState> getStatePredicate() {
            // No state matches in this stub, so this helper never places a cog, unlike Create,
            // where it matches blocks that have cogs built in.
            return state -> false;
        }
    }
}
