package com.rallarel.loconautics.content.controls.panel;

import com.simibubi.create.foundation.utility.IInteractionChecker;

import net.minecraft.world.entity.player.Player;

/// A panel slot handed to the frequency dialog, usable only while the part
/// stays on the panel.
public record PanelSlotTarget(PanelBlockEntity panel, PanelSlot slot) implements IInteractionChecker {

    public boolean hasFrequency() {
        // Re-checked on every call against whatever part sits in the slot now.
        return this.panel.getPart(this.slot) instanceof RedstoneLinkedPart;
    }

    @Override
    public boolean canPlayerUse(Player player) {
        // Player distance is not checked, only that the block entity remains and the slot is still
        // filled.
        return !this.panel.isRemoved() && this.panel.hasPart(this.slot);
    }

}
