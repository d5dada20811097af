/*
 * Opens and backs a one-row frequency GUI for a single slot of a panel block entity. On the
 * server, open wraps the panel and slot in a PanelSlotTarget and writes the panel position, slot
 * ordinal, part type ordinal and the part's NBT into the open packet; createOnClient reads them
 * back in that order to rebuild the slot and part on the client. The frequency ghost pair is added
 * only when the part is a RedstoneLinkedPart, seeded from the slot's transmitter and written back
 * through setLinkFrequency in saveData.
 */
package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.client.ClientAccess;
import com.rallarel.loconautics.content.frequency.BindFrequencyMenu;
import com.rallarel.loconautics.network.PacketTargets;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Redstone-link frequency GUI for a {@link PanelSlot}; the frequency pair is only shown when the slot
 * holds a {@link RedstoneLinkedPart}.
 */
public class PanelFrequencyMenu extends BindFrequencyMenu<PanelSlotTarget> {
    public static final String SIGNAL_KEY = "gui.loconautics.bind_frequency.signal";

    // Filled from the open packet on the client.
    private BlockPos clientPos;
    private PanelSlot clientSlot;
    private PanelPart clientPart;

    public PanelFrequencyMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(type, id, inv, extraData, Component.translatable(SIGNAL_KEY));
    }

    public PanelFrequencyMenu(MenuType<?> type, int id, Inventory inv, PanelSlotTarget contentHolder) {
        super(type, id, inv, contentHolder, Component.translatable(SIGNAL_KEY));
    }

    /**
     * Opens nothing for non-server players, or when no panel is found at panelPos or the slot
     * holds no part.
     */
    public static void open(Player player, BlockPos panelPos, PanelSlot slot) {
        if (!(player instanceof ServerPlayer serverPlayer))
            return;

        PanelBlockEntity be = PacketTargets.blockEntity(serverPlayer.level(), panelPos, PanelBlockEntity.class);
        if (be == null || !be.hasPart(slot))
            return;

        open(player, be, slot);
    }

    public static void open(Player player, PanelBlockEntity be, PanelSlot slot) {
        if (!(player instanceof ServerPlayer serverPlayer))
            return;

        PanelSlotTarget target = new PanelSlotTarget(be, slot);
        serverPlayer.openMenu(
                new SimpleMenuProvider((id, inv, p) -> new PanelFrequencyMenu(LoconauticsRegistries.PANEL_FREQUENCY_MENU.get(), id, inv, target),
                        be.stackForSlot(slot).getHoverName()),
                buf -> {
                    // The slot must hold a part, because selected is used without a null check.
                    // The four writes must stay in the same order as the reads in createOnClient.
                    PanelPart selected = be.getPart(slot);
                    CompoundTag partData = new CompoundTag();
                    selected.write(partData);
                    buf.writeBlockPos(be.getBlockPos());
                    buf.writeVarInt(slot.ordinal());
                    buf.writeVarInt(selected.type().ordinal());
                    buf.writeNbt(partData);
                });
    }

    public BlockPos panelPos() {
        return contentHolder != null ? contentHolder.panel().getBlockPos() : clientPos;
    }

    public PanelSlot slot() {
        return contentHolder != null ? contentHolder.slot() : clientSlot;
    }

    /**
     * The part decoded from the open packet wins over the live block entity's part, so the client
     * shows the part as it was sent when the menu opened.
     */
    public PanelPart part() {
        if (clientPart != null)
            return clientPart;
        return contentHolder == null ? null : contentHolder.panel().getPart(contentHolder.slot());
    }

    @Override
    protected int rowCount() {
        return 1;
    }

    public boolean hasFrequency() {
        return part() instanceof RedstoneLinkedPart;
    }

    @Override
    protected void addSlots() {
        // The ghost pair uses index 0 and is created only when the part carries a frequency, so
        // other parts get player slots alone.
        addPlayerSlots(89, 215);
        if (hasFrequency())
            addGhostPair(0, PanelPartLayout.GHOST_ONE_X, PanelPartLayout.GHOST_TWO_X, PanelPartLayout.GHOST_Y);
    }

    @Override
    protected PanelSlotTarget createOnClient(RegistryFriendlyByteBuf extraData) {
        BlockPos panelPos = extraData.readBlockPos();
        int slotOrdinal = extraData.readVarInt();
        PanelPartType[] types = PanelPartType.values();
        int partOrdinal = extraData.readVarInt();
        CompoundTag partData = extraData.readNbt();
        PanelSlot[] slots = PanelSlot.values();
        // An out-of-range slot ordinal returns a null holder before any client field is set. For
        // example, slotOrdinal equal to slots.length is rejected.
        if (slotOrdinal < 0 || slotOrdinal >= slots.length)
            return null;

        clientPos = panelPos;
        clientSlot = slots[slotOrdinal];
        // A bad type ordinal or missing NBT leaves clientPart null, so part() falls back to the
        // block entity's part.
        if (partOrdinal >= 0 && partOrdinal < types.length && partData != null)
            clientPart = types[partOrdinal].read(partData);
        PanelBlockEntity be = PacketTargets.blockEntity(ClientAccess.level(), panelPos, PanelBlockEntity.class);
        return be == null ? null : new PanelSlotTarget(be, clientSlot);
    }

    protected ItemStackHandler createGhostInventory() {
        // Both slots start empty when there is no holder or no transmitter. The copies keep GUI
        // edits off the transmitter's own stacks until saveData writes them.
        ItemStackHandler handler = new ItemStackHandler(2);
        PanelLinkTransmitter link = contentHolder == null ? null : contentHolder.panel().transmitter(contentHolder.slot());
        if (link != null) {
            handler.setStackInSlot(0, link.first().copy());
            handler.setStackInSlot(1, link.second().copy());
        }
        return handler;
    }

    @Override
    protected void saveData(PanelSlotTarget contentHolder) {
        // Skips saving when the holder is gone, the player may no longer use it, or the slot has
        // no frequency.
        if (contentHolder == null || !contentHolder.canPlayerUse(player) || !contentHolder.hasFrequency())
            return;

        ItemStack first = ghostInventory.getStackInSlot(0);
        ItemStack second = ghostInventory.getStackInSlot(1);
        contentHolder.panel().setLinkFrequency(contentHolder.slot(), first, second);
    }
}
