/*
 * Places a panel holding one lever through the panel fixtures and sends LeverSetPacket as the
 * panel's player. The lever takes the power it is sent, capped at 15. An empty slot, an
 * out-of-range slot, a valve packet sent to a lever, and a request from out of reach all leave the
 * lever at 15, with the panel still holding one part.
 */
package com.rallarel.loconautics.network.packets.controls;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-3, the held lever: the client sends the power it was pulled to. */
class LeverSetPacketTest {

    @Test
    void theServerSetsTheLeverToTheSentPowerClampedAndIgnoresBadRequests() {
        // The panel sits on the block above the floor, so packets address pos, not floor.
        BlockPos floor = new BlockPos(3040, 63, 0), pos = floor.above();
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get()));
        PanelSlot slot = onlyFilledSlot(panel);

        NetworkRegistry.deliver(true, new LeverSetPacket(pos, slot.ordinal(), 6), p);
        assertEquals(6, ((LeverPart) panel.getPart(slot)).power());
        // A power of 40 is stored as 15, the cap.
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, slot.ordinal(), 40), p);
        assertEquals(15, ((LeverPart) panel.getPart(slot)).power());

        // With only one filled slot, the next slot modulo 4 is always empty.
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, (slot.ordinal() + 1) % 4, 3), p); // an empty slot
        // Slot 7 is outside the panel's slots.
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, 7, 3), p);
        NetworkRegistry.deliver(true, new ValveTurnPacket(pos, slot.ordinal(), 90f), p); // not a valve
        // Moving the player 20 blocks along x takes them out of reach, so this last request is
        // ignored.
        p.moveTo(pos.getX() + 20, pos.getY(), pos.getZ(), 0f, 0f);
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, slot.ordinal(), 3), p);
        assertEquals(15, ((LeverPart) panel.getPart(slot)).power());
        assertEquals(1, panel.partCount());
        clearBlocks(floor, pos);
    }
}
