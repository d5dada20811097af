/*
 * Checks that an invert packet takes effect only on a slot whose part has a redstone output. A
 * panel is placed holding a gauge switch, and a valve bound to a target is then used on the
 * panel's other slot. Invert requests go to both slots as the same player, and the per-slot flags
 * are read back from the panel entity.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.otherSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.slotOf;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-5, the invert toggle: only parts with a redstone output can be inverted. */
class PanelInvertPacketTest {

    @Test
    void aSwitchSlotIsInvertedAndAValveSlotIsNot() {
        BlockPos floor = new BlockPos(3040, 63, 12), pos = floor.above();
        FakePlayer p = player(floor);
        // The panel starts with a switch only. slotOf finds the slot holding the SwitchPart, and
        // otherSlot gives the remaining one.
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()));
        PanelSlot toggle = slotOf(panel, SwitchPart.class);
        PanelSlot wheel = otherSlot(toggle);
        ItemStack valve = new ItemStack(BoilerBlocks.VALVE_ITEM.get());
        // The valve needs a VALVE_TARGET before it is used on the slot. Using it on that slot is
        // how the second part gets in.
        valve.set(LoconauticsRegistries.VALVE_TARGET.get(), floor.offset(3, 1, 0));
        useOnSlot(p, valve, pos, wheel);

        NetworkRegistry.deliver(true, new PanelInvertPacket(pos, toggle.ordinal(), true), p);
        // Both requests carry true, so any difference in the result comes from the part type
        // alone.
        NetworkRegistry.deliver(true, new PanelInvertPacket(pos, wheel.ordinal(), true), p);
        assertTrue(panel.isInverted(toggle));
        assertFalse(panel.isInverted(wheel));
        // The packet sets the flag to the value it carries rather than flipping it, so false
        // clears the inversion.
        NetworkRegistry.deliver(true, new PanelInvertPacket(pos, toggle.ordinal(), false), p);
        assertFalse(panel.isInverted(toggle));
        clearBlocks(floor, pos);
    }
}
