package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Shared item rule for parts that can live in a panel.
 *
 * <p>Using a part on a {@link PanelHost} (or on a panel mounted against the clicked face) inserts it
 * into that panel instead of creating a loose block, while using it on any other face places a
 * standalone panel preloaded with that part.
 *
 * <p>A part item may also remember a bound block; subclasses report it through {@link #boundTarget}
 * and sneak-use clears the bind again.
 */
public abstract class PanelBlockItem extends BlockItem {

    protected PanelBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * This item as a panel part, or {@code null} when not usable by this part family.
     *
     * @param stack the held item; parts may read its bound target here
     */
    protected abstract @Nullable PanelPart partFor(ItemStack stack);

    /** Called once an item has actually been inserted into a panel. */
    protected void onPartPlaced(Player player, BlockPos panel, PanelSlot slot, ItemStack stack) {
    }
    /**
     * Hook run on the server only, when an item with no part form is used on a host or placed as a
     * block. The default does nothing.
     */
    protected void notifyCannotPlace(Player player) {
    }

    /** Remembered target, or {@code null} when nothing is bound. Parts that can bind override this. */
    protected @Nullable BlockPos boundTarget(ItemStack stack) {
        return null;
    }

    /** Stores the bound block's id on the stack and confirms it to the player. */
    protected final void announceBound(ItemStack stack, @Nullable Player player, BlockState state) {
        stack.set(LoconauticsRegistries.BOUND_BLOCK.get(), BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (player != null)
            player.displayClientMessage(Component.translatable("gui.loconautics.bound_message",
                    state.getBlock().getName()).withStyle(ChatFormatting.GREEN), true);
    }
    protected final void forgetBoundBlock(ItemStack stack) {
        stack.remove(LoconauticsRegistries.BOUND_BLOCK.get());
    }
    /**
     * Drops the subclass's own stored target. It runs before the bound block id is removed from
     * the stack.
     */
    protected abstract void clearTarget(ItemStack stack);
    /**
     * Translation key of the red message shown after an unbind.
     */
    protected abstract String clearedKey();
    /**
     * Sneak-use with a bound target clears the bind. It returns true on both sides so the client
     * also stops further handling, but only the server changes the stack and sends the message.
     * With no player, an unbind never happens.
     */
    private boolean tryUnbind(ItemStack stack, @Nullable Player player, net.minecraft.world.level.Level level) {
        if (player == null || !player.isShiftKeyDown() || boundTarget(stack) == null)
            return false;
        if (!level.isClientSide) {
            clearTarget(stack);
            forgetBoundBlock(stack);
            player.displayClientMessage(Component.translatable(clearedKey())
                    .withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // This runs before the clicked block's own interaction, so a sneak-click on a block
        // unbinds instead of inserting or placing.
        if (tryUnbind(stack, context.getPlayer(), context.getLevel()))
            return InteractionResult.SUCCESS;
        return super.onItemUseFirst(stack, context);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, Player player,
                                                  InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (tryUnbind(stack, player, level))
            return InteractionResultHolder.success(stack);
        return super.use(level, player, hand);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows exactly when a target is bound.
        return boundTarget(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        ResourceLocation bound = stack.get(LoconauticsRegistries.BOUND_BLOCK.get());
        // The tooltip needs both a bound target and a stored block id, because the shown name
        // comes from the id.
        if (boundTarget(stack) == null || bound == null)
            return;
        tooltip.add(Component.translatable("gui.loconautics.bound_to",
                BuiltInRegistries.BLOCK.get(bound).getName()).withStyle(ChatFormatting.GREEN));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Host insertion is tried first. Only PASS, meaning no panel was found, falls back to
        // normal block placement.
        InteractionResult result = putPartOnHost(context);
        if (result != InteractionResult.PASS)
            return result;
        return super.useOn(context);
    }

    private InteractionResult putPartOnHost(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);

        // When the clicked block is not a host, a panel on the neighbouring block across the
        // clicked face takes the part, as long as that panel is mounted on that face.
        if (!(state.getBlock() instanceof PanelHost)) {
            Direction face = context.getClickedFace();
            BlockPos mounted = pos.relative(face);
            BlockState mountedState = level.getBlockState(mounted);
            if (mountedState.getBlock() instanceof PanelBlock && PanelBlock.mountedOn(mountedState, face)) {
                pos = mounted;
                state = mountedState;
            }
        }

        if (!(state.getBlock() instanceof PanelHost host)
                || !(level.getBlockEntity(pos) instanceof PanelBlockEntity panel)) {
            return InteractionResult.PASS;
        }

        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();

        // An item with no part form is refused on a host instead of falling through to block placement.
        if (partFor(stack) == null) {
            if (player != null && !level.isClientSide)
                notifyCannotPlace(player);
            return InteractionResult.FAIL;
        }

        // A full panel refuses the part on both sides, so the client shows no false success.
        if (panel.isFull())
            return InteractionResult.FAIL;

        // The client stops after the checks above. The server alone inserts the part, plays the
        // sound and consumes the item.
        if (level.isClientSide)
            return InteractionResult.SUCCESS;

        PanelSlot targeted = host.targetedSlot(pos, state, context.getClickLocation());
        // Starts from the aimed slot. It returns null when no slot is free.
        PanelSlot slot = panel.firstFreeSlot(targeted);
        // A centred part is only allowed on an empty panel whose host supports it, and only when
        // the click lands on the centre.
        boolean centred = host.supportsCenteredPart()
                && panel.partCount() == 0
                && PanelBlock.aimedAtCenter(pos, state, context.getClickLocation());
        if (slot == null || !panel.putPart(slot, partFor(stack), centred))
            return InteractionResult.FAIL;

        // The item's custom name, if any, becomes the slot's label.
        panel.setLabel(slot, stack.get(DataComponents.CUSTOM_NAME));

        // Applied as a copy, so changes to the panel's data do not reach the stack's component.
        CompoundTag picked = pickedConfig(stack);
        LoconauticsConstants.LOGGER.info("[panelpick] putPartOnHost picked={}", picked);
        if (picked != null)
            panel.applyPicked(slot, picked, level.registryAccess());

        SoundType sound = state.getSoundType();
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        if (player != null) {
            // Creative players keep the item. onPartPlaced receives the stack after the shrink.
            if (!player.isCreative())
                stack.shrink(1);
            onPartPlaced(player, pos, slot, stack);
            checkCockpit(player, panel);
        }
        return InteractionResult.CONSUME;
    }

    /** Lets the advancement tracker re-check the changed panel on the server. */
    private static void checkCockpit(Player player,
            PanelBlockEntity panel) {
        if (player instanceof ServerPlayer serverPlayer)
            TrainAdvancements.panelChanged(serverPlayer, panel);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // An item with no part form never becomes a standalone block.
        if (partFor(context.getItemInHand()) == null) {
            Player player = context.getPlayer();
            if (player != null && !context.getLevel().isClientSide)
                notifyCannotPlace(player);
            return InteractionResult.FAIL;
        }

        ItemStack held = context.getItemInHand();
        // placeBlock strips this component from the stack. The finally block restores it even if
        // placement throws.
        CustomData picked = held.get(DataComponents.BLOCK_ENTITY_DATA);
        try {
            return super.place(context);
        } finally {
            if (picked != null)
                held.set(DataComponents.BLOCK_ENTITY_DATA, picked);
        }
    }

    private static @Nullable CompoundTag pickedConfig(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return data == null ? null : data.copyTag();
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        boolean placed = super.placeBlock(context, state);
        // The client only reports whether the block was placed. Inserting the part happens on the
        // server.
        if (!placed || context.getLevel().isClientSide)
            return placed;

        ItemStack stack = context.getItemInHand();
        PanelPart part = partFor(stack);
        BlockPos pos = context.getClickedPos();
        if (part == null || !(context.getLevel().getBlockEntity(pos) instanceof PanelBlockEntity panel))
            return placed;

        // The slot and centring come from PanelBlock's own targeting on the new block, with no
        // host or part-count checks.
        PanelSlot slot = PanelBlock.getTargetedSlot(pos, context.getLevel().getBlockState(pos),
                context.getClickLocation());
        boolean centred = PanelBlock.aimedAtCenter(pos, context.getLevel().getBlockState(pos),
                context.getClickLocation());
        CompoundTag picked = pickedConfig(stack);
        LoconauticsConstants.LOGGER.info("[panelpick] placeBlock picked={}", picked);
        // Keep BlockItem from also loading the picked data into the block entity; it belongs only to
        // the part inserted here. place() puts the data back on the stack afterwards.
        stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        // If the part cannot be inserted, the block stays placed and the result is still the
        // placement result.
        if (panel.putPart(slot, part, centred)) {
            panel.setLabel(slot, stack.get(DataComponents.CUSTOM_NAME));
            if (picked != null)
                panel.applyPicked(slot, picked, context.getLevel().registryAccess());
            if (context.getPlayer() != null) {
                onPartPlaced(context.getPlayer(), pos, slot, stack);
                checkCockpit(context.getPlayer(), panel);
            }
        }
        return placed;
    }
}
