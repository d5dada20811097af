// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.PackagePortMenu.
package com.simibubi.create.content.logistics.packagePort;

import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/** The menu of a package port (a postbox): its package slots above the player's inventory. */
public class PackagePortMenu extends AbstractContainerMenu {
    public final PostboxBlockEntity contentHolder;

    public PackagePortMenu(MenuType<?> type, int id, Inventory inv, PostboxBlockEntity contentHolder) {
        super(type, id);
        this.contentHolder = contentHolder;
        for (int i = 0; i < contentHolder.inventory.getSlots(); i++)
            addSlot(new SlotItemHandler(contentHolder.inventory, i, 8 + i % 9 * 18, 28 + i / 9 * 18));
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++)
            addSlot(new Slot(inv, i, 8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18));
    }

    /** The client's menu: the port is the block entity at the position the opening data names. */
    public PackagePortMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        this(type, id, inv, (PostboxBlockEntity) inv.player.level().getBlockEntity(extraData.readBlockPos()));
    }

    public boolean stillValid(Player player) {
        return true;
    }

    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking moves nothing in this stub, unlike Create's menu, which moves the stack
        // between the port and the player's inventory.
        return ItemStack.EMPTY;
    }
}
