/*
 * Backs the bearing axle's frequency menu with a four-slot ghost inventory that holds two
 * frequency pairs, one left and one right. On the server the block entity is passed in, and its
 * current stacks are copied into the slots. On the client the labels, position and block data
 * arrive in the open buffer. saveData writes the slots back to the block entity in the same pair
 * order.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.client.ClientAccess;
import com.rallarel.loconautics.content.frequency.BindFrequencyMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Ghost frequency filter. Shared via {@link BindFrequencyMenu}.
 */
public class BearingAxleMenu extends BindFrequencyMenu<BearingAxleBlockEntity> {

    public static final String LEFT_KEY = "gui.loconautics.bind_frequency.left";
    public static final String RIGHT_KEY = "gui.loconautics.bind_frequency.right";

    /**
     * Java evaluates the super arguments first, so the two labels are the first values decoded
     * from the buffer, ahead of anything the superclass reads; the writer must keep that order.
     */
    public BearingAxleMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData,
                new Component[]{ComponentSerialization.TRUSTED_STREAM_CODEC.decode(extraData),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(extraData)});
    }

    public BearingAxleMenu(MenuType<?> type, int id, Inventory inv, BearingAxleBlockEntity be) {
        super(type, id, inv, be,
                Component.translatable(LEFT_KEY), Component.translatable(RIGHT_KEY));
    }

    @Override
    protected int rowCount() {
        return 2;
    }

    @Override
    protected BearingAxleBlockEntity createOnClient(RegistryFriendlyByteBuf extraData) {
        // Reads the position and then the NBT. If the block there is not a bearing axle, the NBT
        // is left unread and null is returned.
        BlockEntity be = ClientAccess.level().getBlockEntity(extraData.readBlockPos());
        if (be instanceof BearingAxleBlockEntity axle) {
            axle.readClient(extraData.readNbt(), extraData.registryAccess());
            return axle;
        }
        return null;
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        ItemStackHandler handler = new ItemStackHandler(4);
        // Slots 0 and 1 hold the left pair and slots 2 and 3 the right pair. The copies keep menu
        // edits off the block entity until saveData runs. With no holder, all four slots stay
        // empty.
        if (contentHolder != null) {
            handler.setStackInSlot(0, contentHolder.getLeftFreqFirst().copy());
            handler.setStackInSlot(1, contentHolder.getLeftFreqSecond().copy());
            handler.setStackInSlot(2, contentHolder.getRightFreqFirst().copy());
            handler.setStackInSlot(3, contentHolder.getRightFreqSecond().copy());
        }
        return handler;
    }

    @Override
    protected void saveData(BearingAxleBlockEntity be) {
        if (be == null) {
            return;
        }
        be.setLeftFrequency(ghostInventory.getStackInSlot(0), ghostInventory.getStackInSlot(1));
        be.setRightFrequency(ghostInventory.getStackInSlot(2), ghostInventory.getStackInSlot(3));
    }
}
