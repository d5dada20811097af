package com.rallarel.loconautics.content.controls.panel;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.equipment.wrench.WrenchItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared slot targeting and interaction handling for blocks that host panel parts: wrench
 * configuration, name tag labels, use, pick-block, breaking and drops.
 */
public interface PanelHost {
    /** The slot under a click at {@code hit} on this host's block. */
    PanelSlot targetedSlot(BlockPos pos, BlockState state, Vec3 hit);

    /** Whether this host accepts a centered part. */
    default boolean supportsCenteredPart() {
        return true;
    }

    /** Whether the block is destroyed once its last part is wrenched off. */
    default boolean removedWhenEmpty() {
        return true;
    }

    /** The panel block entity at {@code pos}, or null when there is none. */
    @Nullable
    static PanelBlockEntity panelAt(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof PanelBlockEntity panel ? panel : null;
    }

    /** The slot under a hit: the panel's sole slot when it reports one, else the host's own targeting. */
    default PanelSlot slotFor(@Nullable PanelBlockEntity core, BlockPos pos, BlockState state, Vec3 hit) {
        // A panel reporting a sole slot ignores where it was hit. A null core skips that check and
        // uses the host's targeting, so callers may pass a missing panel.
        PanelSlot sole = core == null ? null : core.soleSlot();
        return sole != null ? sole : targetedSlot(pos, state, hit);
    }

    // ===== dispatch (always targeted) =====

    default ItemInteractionResult configureTargetedPart(ItemStack held, BlockState state, Level level,
                                                        BlockPos pos, Player player, BlockHitResult hit) {
        // A wrench click without shift configures the targeted part.
        if (held.getItem() instanceof WrenchItem && !player.isShiftKeyDown()) {
            // The client claims the click without consulting the panel. Configuration runs only on
            // the server.
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            PanelBlockEntity core = panelAt(level, pos);
            if (core == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            PanelSlot slot = slotFor(core, pos, state, hit.getLocation());
            PanelPart part = core.getPart(slot);
            if (part == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            InteractionResult result = part.configure(core, slot, player);
            // A part that returns PASS hands the click on to the block's default interaction. Any
            // other result counts as handled.
            return result == InteractionResult.PASS
                    ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    : ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** A named name tag labels the targeted part with its name. */
    default ItemInteractionResult labelTargetedPart(ItemStack held, BlockState state, Level level, BlockPos pos,
                                                    Player player, BlockHitResult hit) {
        Component name = held.get(DataComponents.CUSTOM_NAME);
        // Both the name tag and a custom name are required. Unnamed tags and other items pass.
        if (!held.is(Items.NAME_TAG) || name == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        PanelBlockEntity core = panelAt(level, pos);
        if (core == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        PanelSlot slot = slotFor(core, pos, state, hit.getLocation());
        if (!core.hasPart(slot)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client check comes after the slot check, so the client only claims clicks on an
        // occupied slot. The held tag is not shrunk here.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        core.setLabel(slot, name);
        player.displayClientMessage(Component.translatable("gui.loconautics.panel.labeled",
                core.label(slot)), true);
        return ItemInteractionResult.SUCCESS;
    }

    /**
     * Returns PASS when there is no panel or part, or when the part does not consume use.
     */
    default InteractionResult useTargetedPart(BlockState state, Level level, BlockPos pos,
                                              Player player, BlockHitResult hit) {
        PanelBlockEntity core = panelAt(level, pos);
        if (core == null) return InteractionResult.PASS;
        PanelSlot slot = slotFor(core, pos, state, hit.getLocation());
        PanelPart part = core.getPart(slot);
        // Glass handling precedes the part's own use: shift opens/closes it, and a closed pane
        // swallows every other click.
        if (part != null && part.glass() != null) {
            if (player.isShiftKeyDown()) {
                if (!level.isClientSide) core.toggleGlassFromUse(slot);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            // A closed pane returns CONSUME without calling the part's use on either side.
            if (core.isGlassClosed(slot)) return InteractionResult.CONSUME;
        }
        // Binding from the held item precedes the part's own use.
        if (part != null && part.bindFromHeld(core, slot, player))
            return InteractionResult.sidedSuccess(level.isClientSide);
        if (part != null && part.consumesUse()) {
            // The client runs only the visual counterpart and always reports SUCCESS. The server's
            // result comes from the part's own use.
            if (level.isClientSide) {
                part.clientUse(core, slot, player);
                return InteractionResult.SUCCESS;
            }
            return part.use(core, slot, player);
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns EMPTY when there is no panel, the target is not a block hit, or the slot is empty.
     */
    default ItemStack targetedPartStack(BlockState state, HitResult target, LevelReader level,
                                        BlockPos pos, @Nullable Player player) {
        // Pick-block returns the targeted part; shift keeps its full stack data.
        PanelBlockEntity core = level.getBlockEntity(pos) instanceof PanelBlockEntity bec ? bec : null;
        if (core == null) return ItemStack.EMPTY;
        if (target instanceof BlockHitResult hit) {
            ItemStack stack = core.stackForSlot(slotFor(core, pos, state, hit.getLocation()));
            if (stack.isEmpty()) return ItemStack.EMPTY;
            // Without shift only a bare stack of the item is returned, so its components and count
            // are dropped.
            return player != null && player.isShiftKeyDown() ? stack : new ItemStack(stack.getItem());
        }
        return ItemStack.EMPTY;
    }

    /**
     * While the panel holds more than one part, breaking it takes only the targeted part (or the
     * first occupied slot when nothing is targeted) and drops it unless the player is in creative.
     * Returns true when a part was handled this way, false when the block should break normally.
     */
    default boolean takeTargetedPartOnBreak(BlockState state, Level level, BlockPos pos, Player player) {
        PanelBlockEntity core = panelAt(level, pos);
        // With one part or none this returns false, so the normal break and loot path handles the
        // block.
        if (core != null && core.partCount() > 1) {
            // The client claims the break without removing anything. Removal happens only on the
            // server.
            if (level.isClientSide) return true;
            PanelSlot slot = null;
            // Reach is 10 blocks. The hit must land on this block, or the slot would be taken from
            // another block's position.
            if (player.pick(10, 0, false) instanceof BlockHitResult hit && hit.getBlockPos().equals(pos))
                slot = slotFor(core, pos, state, hit.getLocation());
            // If the hit missed or landed on an empty slot, the first occupied slot is taken
            // instead.
            if (slot == null || !core.hasPart(slot)) slot = firstOccupied(core);
            if (slot != null) {
                // The stack is read before removePart, since removal empties the slot.
                ItemStack stack = core.stackForSlot(slot);
                core.removePart(slot);
                if (!player.isCreative()) Block.popResource(level, pos, stack);
            }
            return true;
        }
        return false;
    }

    default InteractionResult takeTargetedPartWithWrench(BlockState state, UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client reports success without removing anything.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos();
        PanelBlockEntity core = panelAt(level, pos);
        // core may be null here. slotFor tolerates that, and the null check below guards hasPart.
        PanelSlot slot = slotFor(core, pos, state, ctx.getClickLocation());
        if (core != null && core.hasPart(slot)) {
            takePart(core, ctx.getPlayer(), slot);
            IWrenchable.playRemoveSound(level, pos);
            // Once the last part is gone, the block is destroyed without drops.
            if (core.partCount() == 0 && removedWhenEmpty()) level.destroyBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }

    /** The stacks of every occupied slot, or null when there is no panel or it holds no parts. */
    @Nullable
    static List<ItemStack> partDrops(LootParams.Builder ctx) {
        if (!(ctx.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof PanelBlockEntity core)
                || core.partCount() == 0) return null;
        // Drops follow the order of core.slots().
        List<ItemStack> drops = new ArrayList<>();
        for (PanelSlot slot : core.slots())
            if (core.hasPart(slot)) drops.add(core.stackForSlot(slot));
        return drops;
    }

    /** The first slot holding a part, or null when none does. */
    @Nullable
    private static PanelSlot firstOccupied(PanelBlockEntity core) {
        for (PanelSlot slot : core.slots())
            if (core.hasPart(slot)) return slot;
        return null;
    }

    private static void takePart(PanelBlockEntity core, @Nullable Player player, PanelSlot slot) {
        ItemStack stack = core.stackForSlot(slot);
        core.removePart(slot);
        // With no player, or a creative one, the stack is discarded. A stack that does not fit the
        // inventory is dropped at the player.
        if (player != null && !player.isCreative()) player.getInventory().placeItemBackInInventory(stack);
    }
}
