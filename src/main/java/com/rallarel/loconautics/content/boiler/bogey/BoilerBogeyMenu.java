/*
 * Binds the boiler bogey's four redstone link frequencies (speed, direction, left, right) through
 * eight ghost slots, two per row. The server opens the menu on the live block entity, while the
 * client rebuilds it from a buffer holding the bogey's position and saved NBT. Slot order is
 * fixed: 0-1 speed, 2-3 direction, 4-5 left, 6-7 right. Both createGhostInventory and saveData
 * depend on that order.
 */
package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.client.ClientAccess;
import com.rallarel.loconautics.content.frequency.BindFrequencyMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Menu for the {@link BoilerBogeyBlockEntity boiler bogey}: four frequency rows for speed, direction,
 * left and right. Shared structure lives in {@link BindFrequencyMenu}; the screen is {@link BoilerBogeyScreen}.
 */
public class BoilerBogeyMenu extends BindFrequencyMenu<BoilerBogeyBlockEntity> {
	/**
	 * Client-side constructor. extraData carries what BoilerBogeyBlockEntity.sendToMenu wrote.
	 */
	public BoilerBogeyMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
		super(type, id, inv, extraData,
			Component.translatable("gui.loconautics.bind_frequency.speed"),
			Component.translatable("gui.loconautics.bind_frequency.direction"),
			Component.translatable("gui.loconautics.bind_frequency.left"),
			Component.translatable("gui.loconautics.bind_frequency.right"));
	}

	/**
	 * Server-side constructor on the live block entity. The label order must match the slot order
	 * of the ghost inventory.
	 */
	public BoilerBogeyMenu(MenuType<?> type, int id, Inventory inv, BoilerBogeyBlockEntity be) {
		super(type, id, inv, be,
			Component.translatable("gui.loconautics.bind_frequency.speed"),
			Component.translatable("gui.loconautics.bind_frequency.direction"),
			Component.translatable("gui.loconautics.bind_frequency.left"),
			Component.translatable("gui.loconautics.bind_frequency.right"));
	}

	@Override
	protected int rowCount() {
		return 4;
	}

	@Override
	protected BoilerBogeyBlockEntity createOnClient(RegistryFriendlyByteBuf extraData) {
		// Reads in the order sendToMenu writes, position first and then NBT, so both must change
		// together.
		BlockPos pos = extraData.readBlockPos();
		BlockEntity be = ClientAccess.level().getBlockEntity(pos);
		// Loads the server's saved state into the client's copy so the rows show current
		// frequencies. Returns null if that position no longer holds a boiler bogey.
		if (be instanceof BoilerBogeyBlockEntity bogey) {
			bogey.loadWithComponents(extraData.readNbt(), extraData.registryAccess());
			return bogey;
		}
		return null;
	}

	@Override
	protected ItemStackHandler createGhostInventory() {
		// Four rows of two filters give eight slots. Slot 2r holds filter A of row r and slot 2r+1
		// holds filter B.
		ItemStackHandler ghost = new ItemStackHandler(8);
		if (contentHolder != null) {
			// Copies the stacks so that editing a ghost slot does not change the stacks held by
			// the link pairs.
			ghost.setStackInSlot(0, contentHolder.throttleLinks().getFirstFreqA().copy());
			ghost.setStackInSlot(1, contentHolder.throttleLinks().getFirstFreqB().copy());
			ghost.setStackInSlot(2, contentHolder.throttleLinks().getSecondFreqA().copy());
			ghost.setStackInSlot(3, contentHolder.throttleLinks().getSecondFreqB().copy());
			ghost.setStackInSlot(4, contentHolder.steerLinks().getFirstFreqA().copy());
			ghost.setStackInSlot(5, contentHolder.steerLinks().getFirstFreqB().copy());
			ghost.setStackInSlot(6, contentHolder.steerLinks().getSecondFreqA().copy());
			ghost.setStackInSlot(7, contentHolder.steerLinks().getSecondFreqB().copy());
		}
		return ghost;
	}

	@Override
	protected void saveData(BoilerBogeyBlockEntity be) {
		if (be == null)
			return;
		// Each setter re-registers its pair on the server and sends a block update. The throttle
		// and steer pairs are therefore each rebound twice.
		be.setSpeedFrequency(ghostInventory.getStackInSlot(0), ghostInventory.getStackInSlot(1));
		be.setDirectionFrequency(ghostInventory.getStackInSlot(2), ghostInventory.getStackInSlot(3));
		be.setLeftFrequency(ghostInventory.getStackInSlot(4), ghostInventory.getStackInSlot(5));
		be.setRightFrequency(ghostInventory.getStackInSlot(6), ghostInventory.getStackInSlot(7));
	}
}
