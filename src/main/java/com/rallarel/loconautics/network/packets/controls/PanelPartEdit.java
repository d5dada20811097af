package com.rallarel.loconautics.network.packets.controls;

import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.network.PacketTargets;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Shared server-side flow for packets that edit a part of a panel: validate the slot index, resolve
 * the panel and check reach, confirm the part type matches, then apply the part-specific edit. Used by
 * {@link ValveTurnPacket} and {@link LeverSetPacket}.
 */
public final class PanelPartEdit {

	private PanelPartEdit() {
	}

	/**
	 * Receives the part already cast to the type the caller asked for.
	 */
	@FunctionalInterface
	public interface Action<T extends PanelPart> {
		void apply(ServerPlayer player, PanelBlockEntity panel, PanelSlot slot, T part);
	}

	/**
	 * Every check runs inside the queued work on the main thread. Any failed check drops the
	 * request silently, and the action runs only when all checks pass.
	 */
	public static <T extends PanelPart> void run(IPayloadContext context, BlockPos panelPos, int slotIndex, Class<T> partType,
												 Action<T> action) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player))
				return;
			if (slotIndex < 0 || slotIndex >= PanelSlot.values().length)
				return;
			PanelBlockEntity panel = PacketTargets.blockEntity(player.level(), panelPos, PanelBlockEntity.class);
			if (panel == null || !PacketTargets.withinReach(player, panel))
				return;
			PanelSlot slot = PanelSlot.values()[slotIndex];
			PanelPart part = panel.getPart(slot);
			// isInstance is false for null, so an empty slot is rejected. So is a slot whose part
			// changed type since the client sent the packet.
			if (!partType.isInstance(part))
				return;
			action.apply(player, panel, slot, partType.cast(part));
		});
	}
}
