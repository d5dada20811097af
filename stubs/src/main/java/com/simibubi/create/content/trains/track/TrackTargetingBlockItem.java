// Stand-in for Create: com.simibubi.create.content.trains.track.TrackTargetingBlockItem.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllDataComponents;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block that targets track (a station): used on a track it selects that track, facing the way
 * along the rail the player looks (kept on the stack); the block then placed targets it. With no
 * track selected it is not placed.
 */
public class TrackTargetingBlockItem extends BlockItem {
    public TrackTargetingBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        BlockState state = context.getLevel().getBlockState(pos);
        if (!(state.getBlock() instanceof ITrackBlock track))
            return stack.has(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS) ? super.useOn(context) : InteractionResult.FAIL;
        Player player = context.getPlayer();
        Vec3 look = player == null ? Vec3.atLowerCornerOf(context.getHorizontalDirection().getNormal()) : player.getLookAngle();
        Pair<Vec3, Direction.AxisDirection> axis = track.getNearestTrackAxis(context.getLevel(), pos, state, look);
        if (axis == null)
            return InteractionResult.FAIL;
        // Any clicked track is selected, with no message and never a curve; Create's item also
        // clears the selection on a second click of the same track and can select a point on a
        // bezier.
        stack.set(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS, pos.immutable());
        stack.set(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION, axis.getSecond() == Direction.AxisDirection.POSITIVE);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    /** The placed block targets the selected track, relative to itself; the selection is used up. */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        boolean loaded = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        BlockPos selected = stack.get(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (selected == null || blockEntity == null)
            return loaded;
        CompoundTag target = new CompoundTag();
        // No distance limit is applied; Create rejects a selection farther than its configured
        // range.
        target.put("TargetTrack", NbtUtils.writeBlockPos(selected.subtract(pos)));
        target.putBoolean("TargetDirection", Boolean.TRUE.equals(stack.get(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION)));
        blockEntity.loadWithComponents(target, level.registryAccess());
        blockEntity.setChanged();
        stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_POS);
        stack.remove(AllDataComponents.TRACK_TARGETING_ITEM_SELECTED_DIRECTION);
        return true;
    }
}
