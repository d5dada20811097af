/*
 * Server-side opener for the valve's turn dial. It takes a player, a panel position and a slot,
 * and sends that player a ValveOpenPacket holding the slot's ordinal and the wheel's current
 * angle. It quietly does nothing if the player is not a server player, no panel block entity is at
 * the position, or the slot holds no ValvePart.
 */
package com.rallarel.loconautics.content.controls.panelvalve;

import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.network.PacketTargets;
import com.rallarel.loconautics.network.packets.controls.ValveOpenPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side opener paired with {@link ValveScreen}.
 */
public final class ValveMenu {
	private ValveMenu() {
	}

	public static void open(Player player, BlockPos panelPos, PanelSlot slot) {
		if (!(player instanceof ServerPlayer serverPlayer))
			return;
		PanelBlockEntity panel = PacketTargets.blockEntity(serverPlayer.level(), panelPos, PanelBlockEntity.class);
		if (panel == null)
			return;
		PanelPart part = panel.getPart(slot);
		if (!(part instanceof ValvePart valve))
			return;

		// The slot travels as its ordinal, and the angle is the part's stored degrees, which
		// ValvePart.read clamps to 0-360.
		PacketDistributor.sendToPlayer(serverPlayer,
				new ValveOpenPacket(panelPos, slot.ordinal(), valve.degrees()));
	}
}
