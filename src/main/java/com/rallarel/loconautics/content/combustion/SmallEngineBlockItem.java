/*
 * Lets an engine item extend an existing engine row when it is used on one. A placement helper is
 * registered once when the class loads. `onItemUseFirst` catches a non-sneaking use on an engine
 * and asks that helper for a free cell just past the row's head or tail. The new block gets the
 * row's facing and a part computed by `SmallEngineBlock.placedPart`. Every other use falls back to
 * ordinary block-item placement.
 */
package com.rallarel.loconautics.content.combustion;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Engine item with a placement helper: using it on an engine (without sneaking) extends that
 * engine's row at the front or back, keeping the row's facing.
 */
public class SmallEngineBlockItem extends BlockItem {
    /**
     * `PlacementHelpers` hands back an id, and `onItemUseFirst` uses it to fetch this same helper
     * instance.
     */
    private static final int HELPER_ID = PlacementHelpers.register(new EngineRowHelper());

    public SmallEngineBlockItem(SmallEngineBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        Player player = context.getPlayer();
        IPlacementHelper helper = PlacementHelpers.get(HELPER_ID);
        // A sneaking player, a null player or a non-engine target skips the helper, so the super
        // call places the block the ordinary way.
        if (helper.matchesState(state) && player != null && !player.isShiftKeyDown()) {
            BlockHitResult hit = new BlockHitResult(context.getClickLocation(),
                    context.getClickedFace(), pos, true);
            // The helper's placement outcome becomes the result of this use, even when the offset
            // failed, so super is not reached on this path.
            return helper.getOffset(player, level, state, pos, hit)
                    .placeInWorld(level, this, player, context.getHand(), hit).result();
        }
        return super.onItemUseFirst(stack, context);
    }

    private static class EngineRowHelper implements IPlacementHelper {
        @Override
        public Predicate<ItemStack> getItemPredicate() {
            return stack -> stack.getItem() instanceof SmallEngineBlockItem;
        }

        @Override
        public Predicate<BlockState> getStatePredicate() {
            return state -> state.getBlock() instanceof SmallEngineBlock;
        }

        @Override
        public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
            Direction facing = state.getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
            // A row already at `MAX_TANDEM` cannot grow, so neither end is offered.
            if (EngineRow.lengthAround(level, pos, facing) >= SmallEngineTuning.MAX_TANDEM) {
                return PlacementOffset.fail(); //row is full
            }
            BlockPos head = EngineRow.headOf(level, pos, facing);
            BlockPos tail = EngineRow.tailOf(level, pos, facing);
            BlockPos forward = head.relative(facing);
            BlockPos rear = tail.relative(facing.getOpposite());
            Direction look = player.getDirection();
            // A look along the row's axis is used as is; a look across it is turned clockwise onto
            // the axis. Example: the row faces north and the player looks east, so align is south,
            // which is not the facing, so the preferred target is the cell behind the tail.
            Direction align = look.getAxis() == facing.getAxis() ? look : look.getClockWise();
            BlockPos preferred = align == facing ? forward : rear;
            BlockPos fallback = align == facing ? rear : forward;
            // The first of the two cells that can be replaced wins, so the end the player is not
            // aiming at is used only when the aimed end is blocked.
            for (BlockPos target : new BlockPos[]{preferred, fallback}) {
                if (level.getBlockState(target).canBeReplaced()) {
                    // The part is computed for the target cell, just as `getStateForPlacement`
                    // would compute it, so the new block joins its neighbours at once.
                    return PlacementOffset.success(target,
                            placed -> placed.setValue(HorizontalKineticBlock.HORIZONTAL_FACING, facing)
                                    .setValue(SmallEngineBlock.PART, SmallEngineBlock.placedPart(level, target, facing)));
                }
            }
            return PlacementOffset.fail();
        }
    }
}
