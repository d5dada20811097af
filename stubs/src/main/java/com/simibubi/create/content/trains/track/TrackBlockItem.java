// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockItem.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.infrastructure.config.AllConfigs;
import net.minecraft.core.BlockPos;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

/**
 * Track in hand: a click on a track block starts a connection from it (kept on the stack), a second
 * click on track ends it, unless the ends lie farther apart than the config allows; anywhere else the track is placed as a block. The curve between the two
 * ends is laid by Create's track placement, which is not rebuilt here.
 */
public class TrackBlockItem extends BlockItem {
    public TrackBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!(context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof ITrackBlock))
            return super.useOn(context);
        if (stack.has(AllDataComponents.TRACK_CONNECTING_FROM)) {
            BlockPos from = stack.get(AllDataComponents.TRACK_CONNECTING_FROM);
            stack.remove(AllDataComponents.TRACK_CONNECTING_FROM);
            stack.remove(AllDataComponents.TRACK_EXTENDED_CURVE);
            // Ends farther apart than the config's longest placement are refused.
            int longest = AllConfigs.server().trains.maxTrackPlacementLength.get();
            if (from.distSqr(context.getClickedPos()) > (double) longest * longest)
                return InteractionResult.FAIL;
        } else
            stack.set(AllDataComponents.TRACK_CONNECTING_FROM, context.getClickedPos());
        return InteractionResult.SUCCESS;
    }
}
