package com.rallarel.loconautics.common;

import com.rallarel.loconautics.foundation.ColorOrder;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The dye-by-click recolor for a block line with one coloured state per
 * {@link DyeColor}.
 *
 * <p>The line hands over what varies: which color a state wears and which
 * state wears a color. The interface does the rest: a palette dye of a
 * different color repaints the block, the block entity's data is carried
 * across, and the dye is spent unless the player is in creative.
 */
public interface DyedBlock {

    /** The color this particular state wears. */
    DyeColor getColor();

    /** The blockstate wearing the given color, from this state's variant. */
    BlockState paintedState(BlockState state, DyeColor dye);

    /** Set the painted blockstate in the world. */
    default void applyPaint(Level level, BlockPos pos, BlockState painted) {
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, painted, 3);
    }

    /** Called on the server after a player painted the block. */
    default void painted(ServerPlayer player, DyeColor dye) {
    }

    /**
     * Adjust the carried block entity for its fresh blockstate before it is
     * notified. Kinetic entities are detached from and reattached to their
     * network, generators reactivating their source.
     */
    default void sanitizeAfterPaint(BlockEntity fresh) {
        // An entity with no level is left alone, since the network calls need one.
        if (fresh instanceof KineticBlockEntity kinetic && fresh.getLevel() != null) {
            // The order matters: the source loaded from the old data is dropped before the entity
            // joins the network again.
            kinetic.removeSource();
            if (kinetic instanceof GeneratingKineticBlockEntity generator) {
                generator.reActivateSource = true;
            }
            kinetic.attachKinetics();
        }
    }

    /**
     * The dyeing click. Anything but a palette dye of another color falls through
     * to the default block interaction.
     */
    default ItemInteractionResult paint(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player) {
        // The same color passes, so no dye is spent on a no-op. Dyes outside ColorOrder.ORDER pass
        // as well.
        if (!(stack.getItem() instanceof DyeItem dye) || dye.getDyeColor() == getColor()
                || !ColorOrder.ORDER.contains(dye.getDyeColor())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; the server does the repaint.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        HolderLookup.Provider registries = level.registryAccess();
        BlockEntity previous = level.getBlockEntity(pos);
        // The data is saved before the state changes, because the swap can replace the block
        // entity and lose its fields.
        CompoundTag data = previous == null ? null : previous.saveWithoutMetadata(registries);
        applyPaint(level, pos, paintedState(state, dye.getDyeColor()));

        // Fetched again, since the entity at pos may now be a different instance.
        BlockEntity fresh = level.getBlockEntity(pos);
        // If either side is missing, the block is still repainted, but no data is carried.
        if (data != null && fresh != null) {
            fresh.loadWithComponents(data, registries);
            sanitizeAfterPaint(fresh);
            // SmartBlockEntity gets notifyUpdate so the carried data reaches clients. Other
            // entities are only marked changed.
            if (fresh instanceof SmartBlockEntity smart) {
                smart.notifyUpdate();
            } else {
                fresh.setChanged();
            }
        }
        // The painted hook runs only for a ServerPlayer.
        if (player instanceof ServerPlayer serverPlayer) {
            painted(serverPlayer, dye.getDyeColor());
        }
        // One dye is spent per repaint.
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        // A null player makes everyone nearby hear the sound, the painter included.
        level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
        return ItemInteractionResult.SUCCESS;
    }
}
