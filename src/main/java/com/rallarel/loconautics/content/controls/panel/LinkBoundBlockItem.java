package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.content.combustion.SmallEngineBlock;
import com.rallarel.loconautics.content.controls.panel.target.RedstoneTargets;
import com.rallarel.loconautics.content.transmission.TransmissionBlock;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Base for panel part items that the player binds to a small engine, a transmission, a redstone
 * target or a receiving Create redstone link by using the item on it.
 */
public abstract class LinkBoundBlockItem extends PanelBlockItem {
    protected LinkBoundBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Where this part stores the bound target's position. */
    protected abstract DataComponentType<BlockPos> targetComponent();

    /** Lang-key root for this part's messages (yields {@code .cleared}, {@code .not_receiver}). */
    protected abstract String langPrefix();

    @Nullable
    public BlockPos boundLink(ItemStack stack) {
        // Null while the stack is unbound or has been cleared.
        return stack.get(targetComponent());
    }

    @Override
    protected void clearTarget(ItemStack stack) {
        stack.remove(targetComponent());
    }

    @Override
    protected String clearedKey() {
        return langPrefix() + ".cleared";
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        Player player = context.getPlayer();
        // Engines, transmissions and redstone targets bind directly. Create redstone links are
        // handled below because only receiving links may be bound.
        if (state.getBlock() instanceof SmallEngineBlock || state.getBlock() instanceof TransmissionBlock
                || RedstoneTargets.of(state) != null) {
            // Binding happens only on the server. The client still returns SUCCESS, so the hand
            // swings and the use is not passed on.
            if (!level.isClientSide) bind(context.getItemInHand(), player, state, pos);
            return InteractionResult.SUCCESS;
        }
        if (AllBlocks.REDSTONE_LINK.has(state)) {
            // A transmitting link leaves the stored target unchanged and only shows a message to
            // the player, if there is one.
            boolean receiver = state.getValue(RedstoneLinkBlock.RECEIVER);
            if (!level.isClientSide) {
                if (receiver) bind(context.getItemInHand(), player, state, pos);
                else if (player != null) {
                    player.displayClientMessage(Component.translatable(langPrefix() + ".not_receiver"), true);
                }
            }
            // SUCCESS for both link modes, so using the item on a link never falls through to
            // super.useOn.
            return InteractionResult.SUCCESS;
        }
        return super.useOn(context);
    }

    private void bind(ItemStack stack, @Nullable Player player, BlockState state, BlockPos pos) {
        // Any previously bound position is overwritten, so a stack holds one target at most.
        stack.set(targetComponent(), pos);
        announceBound(stack, player, state);
    }

    @Nullable
    @Override
    protected BlockPos boundTarget(ItemStack stack) {
        return boundLink(stack);
    }

    // Uses the item's own description id instead of the block's, and skips registering this
    // item in the block-to-item map.
    @Override
    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    @Override
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
    }
}
