/*
 * Lets a player choose pairs of items that make up redstone link frequencies without giving up the
 * items. The server constructor gets the live holder and the client constructor rebuilds it from
 * the open buffer; both go through init, which copies the holder's frequencies into a ghost
 * inventory and then lays out the slots. clicked and quickMoveStack intercept ghost slots and
 * write only single copies there. When the menu closes, removed on the server calls saveData, and
 * stillValid ties the menu's life to the holder.
 */
package com.rallarel.loconautics.content.frequency;

import com.simibubi.create.foundation.utility.IInteractionChecker;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Shared ghost-item menu for binding redstone link frequency pairs: one row per labelled channel,
 * each row a pair of ghost slots (first, second) that hold copies of the items the player puts in,
 * never the items themselves. The holder reads the pairs back in {@link #saveData} when the menu
 * closes.
 *
 * <p>Slot order: the 36 player slots first (when {@link #addSlots} adds them), then the ghost
 * slots in row order, first before second.
 */
public abstract class BindFrequencyMenu<T> extends AbstractContainerMenu {

    /** Where the default layout puts the first and second ghost slot of every row. */
    public static final int FIRST_SLOT_X = 119;
    public static final int SECOND_SLOT_X = 157;
    /** Top of the first row and the step between rows of the default layout. */
    public static final int ROW_Y = 22;
    /**
     * Row r's pair sits at y = ROW_Y + r * ROW_STEP, which gives 22, 48, 74 and 100 for four rows.
     */
    public static final int ROW_STEP = 26;
    /** Left edge of the player inventory in the default layout. */
    public static final int INVENTORY_X = 19;

    public final Player player;
    public final Inventory playerInventory;
    /** The block (or part) whose frequencies are edited; null on a client that could not find it. */
    public T contentHolder;
    /**
     * Filled by createGhostInventory during init: index 2r holds row r's first item and 2r + 1 its
     * second, and every GhostSlot reads this handler directly.
     */
    public ItemStackHandler ghostInventory;
    /** One label per row, shown next to its pair. */
    public final Component[] rowLabels;
    /** Whether the ghost slots take part in the screen; a screen that lays them out turns this on. */
    public boolean slotsActive = true;

    /** Client side: the holder is rebuilt from the buffer written when the server opened the menu. */
    protected BindFrequencyMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData,
            Component... labels) {
        super(type, id);
        this.player = inv.player;
        this.playerInventory = inv;
        this.rowLabels = labels;
        // createOnClient, and through init rowCount and createGhostInventory, run inside this
        // superclass constructor before any subclass field initialiser, so overrides find subclass
        // fields still unset.
        init(createOnClient(extraData));
    }

    /** Server side, with the live holder. */
    protected BindFrequencyMenu(MenuType<?> type, int id, Inventory inv, T contentHolder, Component... labels) {
        super(type, id);
        this.player = inv.player;
        this.playerInventory = inv;
        this.rowLabels = labels;
        init(contentHolder);
    }

    private void init(T holder) {
        // The holder must be in place before the ghost inventory copies its frequencies, and the
        // ghost inventory before addSlots wraps it.
        this.contentHolder = holder;
        // A fresh handler is built for every menu, so edits stay local until saveData copies them
        // back.
        this.ghostInventory = createGhostInventory();
        addSlots();
    }

    /** Number of frequency rows; the ghost inventory holds two slots per row. */
    protected abstract int rowCount();

    /** Rebuilds the holder on the client, reading the buffer in the order the server wrote it. */
    protected abstract T createOnClient(RegistryFriendlyByteBuf extraData);

    /** A fresh ghost inventory holding copies of the holder's current frequencies. */
    protected abstract ItemStackHandler createGhostInventory();

    /** Writes the ghost inventory back to the holder. */
    protected abstract void saveData(T contentHolder);

    /** Height of the default background for {@code rows} rows. */
    public static int backgroundHeight(int rows) {
        // 4 rows give 153, the size of the four-row texture.
        return ROW_Y + rows * ROW_STEP + 27;
    }

    /** The default layout: the player inventory under the background, one pair per row. */
    protected void addSlots() {
        // Player slots start 8 right and 18 below where the default screen draws the inventory
        // (INVENTORY_X, backgroundHeight + 5). With two rows backgroundHeight(2) is 101, so the
        // storage slots begin at (27, 124).
        addPlayerSlots(INVENTORY_X + 8, backgroundHeight(rowCount()) + 5 + 18);
        // Ghost pairs are added after the 36 player slots, so row r's first ghost slot has menu id
        // 36 + 2r.
        for (int row = 0; row < rowCount(); row++)
            addGhostPair(row, FIRST_SLOT_X, SECOND_SLOT_X, ROW_Y + row * ROW_STEP);
    }

    /** The 27 storage slots at (x, y) and the hotbar 58 pixels lower. */
    protected void addPlayerSlots(int x, int y) {
        // The hotbar is added first, so menu ids 0–8 and 9–35 match inventory indices 0–8 and
        // 9–35; the hotbar sits 58 below the first storage row.
        for (int hotbar = 0; hotbar < 9; hotbar++)
            addSlot(new Slot(playerInventory, hotbar, x + hotbar * 18, y + 58));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, 9 + row * 9 + col, x + col * 18, y + row * 18));
    }

    /** Ghost slots {@code row * 2} and {@code row * 2 + 1} at the given positions. */
    protected void addGhostPair(int row, int firstX, int secondX, int y) {
        // Handler indices row * 2 and row * 2 + 1 are the layout that createGhostInventory and
        // saveData share.
        addSlot(new GhostSlot(this, row * 2, firstX, y));
        addSlot(new GhostSlot(this, row * 2 + 1, secondX, y));
    }

    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        // Negative ids, such as clicks outside the window, and every non-ghost slot get vanilla
        // handling; only ghost slots reach the copy logic below.
        if (slotId < 0 || slotId >= slots.size() || !(slots.get(slotId) instanceof GhostSlot ghost)) {
            super.clicked(slotId, dragType, clickType, player);
            return;
        }
        // A ghost slot never takes the carried item: it keeps a single copy, or is cleared by a
        // click with nothing carried.
        if (clickType == ClickType.THROW || clickType == ClickType.CLONE)
            return;
        ItemStack carried = getCarried();
        // The cursor stack is never changed: carrying 32 redstone writes one redstone into the
        // slot and leaves all 32 on the cursor. dragType is ignored, so left and right clicks act
        // alike.
        ghostInventory.setStackInSlot(ghost.getSlotIndex(), carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
        ghost.setChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking a player stack copies it into the first empty ghost slot; shift-clicking
        // a ghost slot clears it. Nothing ever moves between inventories.
        Slot slot = slots.get(index);
        if (slot instanceof GhostSlot ghost) {
            // Shift-clicking a ghost slot empties it and hands nothing back.
            ghostInventory.setStackInSlot(ghost.getSlotIndex(), ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        if (stack.isEmpty())
            return ItemStack.EMPTY;
        // Scans in handler order, so the copy lands in the lowest empty index, a row's first slot
        // before its second. With every slot full, the shift-click does nothing.
        for (int i = 0; i < ghostInventory.getSlots(); i++) {
            if (ghostInventory.getStackInSlot(i).isEmpty()) {
                ghostInventory.setStackInSlot(i, stack.copyWithCount(1));
                break;
            }
        }
        // Returning EMPTY in every case makes vanilla's shift-click loop stop after one pass, with
        // the player's stack left where it was.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client that could not rebuild its holder gets null, and the menu closes at once.
        if (contentHolder == null)
            return false;
        // The checks run in order: an IInteractionChecker decides for itself even if it is also a
        // block entity, a plain block entity stays valid until it is removed, and any other holder
        // is always valid.
        if (contentHolder instanceof IInteractionChecker checker)
            return checker.canPlayerUse(player);
        if (contentHolder instanceof BlockEntity be)
            return !be.isRemoved();
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server's copy writes back; the client holder is a mirror.
        if (!player.level().isClientSide)
            saveData(contentHolder);
    }

    /** A slot of the ghost inventory: shows a copy, never hands one out. */
    private static class GhostSlot extends SlotItemHandler {
        private final BindFrequencyMenu<?> menu;

        GhostSlot(BindFrequencyMenu<?> menu, int index, int x, int y) {
            // The slot wraps menu.ghostInventory as it stands at construction, so ghost pairs can
            // only be added after init has assigned it.
            super(menu.ghostInventory, index, x, y);
            this.menu = menu;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Vanilla can never lift the ghost copy onto the cursor, even through paths that skip
            // clicked.
            return false;
        }

        @Override
        public boolean isActive() {
            // Read on every check, so flipping slotsActive shows or hides all ghost slots at once
            // without rebuilding them.
            return menu.slotsActive;
        }
    }
}
