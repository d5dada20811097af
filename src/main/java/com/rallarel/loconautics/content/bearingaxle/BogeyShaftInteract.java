/*
 * Handles right-clicks on blocks that have the shafted property, turning a held shaft or a
 * sneaking wrench into a shaft toggle. Adding to an unshafted bogey, and removing, both cancel the
 * event on both sides. Only the server changes the state, relinks the neighbouring kinetic blocks
 * and plays a sound. Adding to an already shafted bogey hands placement to the pole helper
 * instead.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-click handling for the shaft through a bogey: a shaft item seats a shaft in an unshafted
 * bogey, or extends an already shafted one through {@link BogeyShaftPlacement}; sneaking with a
 * wrench removes the shaft again.
 */
@EventBusSubscriber(modid = "loconautics")
public final class BogeyShaftInteract {

    private BogeyShaftInteract() {}

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // Blocks without the property pass through untouched, so every other right-click keeps its
        // normal behaviour.
        if (!state.hasProperty(BogeyShaft.SHAFTED)) {
            return;
        }

        ItemStack held = event.getItemStack();
        boolean sneaking = event.getEntity().isShiftKeyDown();
        boolean adding = !sneaking && held.is(AllBlocks.SHAFT.asItem());
        // At most one mode can hold. Sneaking with a shaft, or a wrench on an unshafted bogey,
        // matches neither and falls through to normal use.
        boolean removing = sneaking && held.is(AllItems.WRENCH.get()) && BogeyShaft.isShafted(state);
        if (!adding && !removing) {
            return;
        }

        // A shaft on an already shafted bogey extends the line beyond it.
        if (adding && BogeyShaft.isShafted(state)) {
            IPlacementHelper helper = PlacementHelpers.get(BogeyShaftPlacement.ID);
            PlacementOffset offset = helper.getOffset(event.getEntity(), level, state, pos, event.getHitVec());
            // When the pole helper finds no free slot, the event is left uncancelled and the click
            // is handled normally.
            if (offset.isSuccessful()) {
                offset.placeInWorld(level, (BlockItem) held.getItem(), event.getEntity(), event.getHand(),
                        event.getHitVec());
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
            return;
        }

        // Cancelling on both sides stops the held item's usual use.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        // Here adding means an unshafted bogey and removing means a shafted one, so the check
        // holds whenever the server gets this far. The client only reports success.
        if (!level.isClientSide && BogeyShaft.isShafted(state) != adding) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(BogeyShaft.SHAFTED, adding), 3);
            // Toggling the shaft breaks any link between the kinetic blocks on either side of the
            // bogey along its axis, and makes both recompute their speed.
            BogeyShaft.relink(level, pos, state.getValue(BlockStateProperties.HORIZONTAL_AXIS));
            if (removing) {
                IWrenchable.playRemoveSound(level, pos);
                return;
            }
            BlockState shaft = AllBlocks.SHAFT.getDefaultState();
            SoundType sound = shaft.getSoundType(level, pos, event.getEntity());
            // Uses the shaft's own place sound, with the volume averaged toward 1 and the pitch
            // lowered; for example, volume 1.0 and pitch 1.0 become 1.0 and 0.8.
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
        }
    }
}
