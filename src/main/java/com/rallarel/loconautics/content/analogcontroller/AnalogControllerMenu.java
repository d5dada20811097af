/*
 * A bind-frequency menu for the controller, with four rows of two slots each: speed, direction,
 * left and right. On the server it is built straight from the block entity. On the client it is
 * built from the buffer that sendToMenu wrote, through createOnClient. An eight-slot ghost
 * inventory mirrors the stored pairs. saveData writes them back, and button 0 runs
 * AnalogControllerAutofill on the server.
 */
package com.rallarel.loconautics.content.analogcontroller;

import com.rallarel.loconautics.client.ClientAccess;
import com.rallarel.loconautics.content.frequency.BindFrequencyMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The controller's four frequency rows: speed, direction, left and right. Button 0 is the
 * screen's autofill request ({@link AnalogControllerAutofill}).
 */
public class AnalogControllerMenu extends BindFrequencyMenu<AnalogControllerBlockEntity> {

    /** The button id AnalogControllerScreen sends for autofill. */
    public static final int AUTOFILL_BUTTON = 0;

    /**
     * The client-side constructor; the buffer carries the position and tag read in createOnClient.
     */
    public AnalogControllerMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData, labels());
    }

    /**
     * The server-side constructor, bound directly to the live block entity.
     */
    public AnalogControllerMenu(MenuType<?> type, int id, Inventory inv, AnalogControllerBlockEntity be) {
        super(type, id, inv, be, labels());
    }

    private static Component[] labels() {
        // The label order is the row order, and it matches the slot pairs in createGhostInventory
        // and saveData.
        return new Component[] {
                Component.translatable("gui.loconautics.bind_frequency.speed"),
                Component.translatable("gui.loconautics.bind_frequency.direction"),
                Component.translatable("gui.loconautics.bind_frequency.left"),
                Component.translatable("gui.loconautics.bind_frequency.right")};
    }

    @Override
    protected int rowCount() {
        return 4;
    }

    @Override
    protected AnalogControllerBlockEntity createOnClient(RegistryFriendlyByteBuf extraData) {
        // Read in the order AnalogControllerBlockEntity.sendToMenu wrote: position, then the tag.
        BlockEntity be = ClientAccess.level().getBlockEntity(extraData.readBlockPos());
        // Returns null when the position holds no controller, and the tag is then left unread.
        if (be instanceof AnalogControllerBlockEntity controller) {
            // Loads the server's full tag into the client's existing block entity, so the screen
            // sees current frequencies.
            controller.loadWithComponents(extraData.readNbt(), extraData.registryAccess());
            return controller;
        }
        return null;
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        // Forward 0-1, back 2-3, left 4-5, right 6-7, the layout AnalogControllerAutofill writes.
        ItemStackHandler ghost = new ItemStackHandler(8);
        // Without a holder the ghost stays empty in all eight slots.
        if (contentHolder != null) {
            // Copies are placed in the slots, so editing the ghost does not touch stored stacks
            // until saveData.
            ghost.setStackInSlot(0, contentHolder.getFrequencyFirst().copy());
            ghost.setStackInSlot(1, contentHolder.getFrequencySecond().copy());
            ghost.setStackInSlot(2, contentHolder.getFrequencyBackFirst().copy());
            ghost.setStackInSlot(3, contentHolder.getFrequencyBackSecond().copy());
            ghost.setStackInSlot(4, contentHolder.getFrequencyLeftFirst().copy());
            ghost.setStackInSlot(5, contentHolder.getFrequencyLeftSecond().copy());
            ghost.setStackInSlot(6, contentHolder.getFrequencyRightFirst().copy());
            ghost.setStackInSlot(7, contentHolder.getFrequencyRightSecond().copy());
        }
        return ghost;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Other button ids, a missing holder or a client-side player are refused with false.
        if (id != AUTOFILL_BUTTON || contentHolder == null || !(player instanceof ServerPlayer serverPlayer))
            return false;
        // Autofill is given the ghost inventory, so its results land in the slots shown to the
        // player.
        AnalogControllerAutofill.run(serverPlayer, contentHolder, ghostInventory);
        return true;
    }

    @Override
    protected void saveData(AnalogControllerBlockEntity be) {
        // A null block entity saves nothing.
        if (be == null)
            return;
        // Each setter copies its pair and releases the transmitters, so all four are rebuilt on
        // the next tick.
        be.setFrequency(ghostInventory.getStackInSlot(0), ghostInventory.getStackInSlot(1));
        be.setBackwardFrequency(ghostInventory.getStackInSlot(2), ghostInventory.getStackInSlot(3));
        be.setLeftFrequency(ghostInventory.getStackInSlot(4), ghostInventory.getStackInSlot(5));
        be.setRightFrequency(ghostInventory.getStackInSlot(6), ghostInventory.getStackInSlot(7));
    }
}
