/*
 * Covers the three outcomes of the label packet on a panel holding one gauge button. A normal text
 * is stored as the label. A text one character past MAX_LENGTH makes deliver throw and leaves the
 * old label. A blank text removes the label.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-5, the label bar of a part screen. */
class PanelLabelPacketTest {

    @Test
    void aLabelIsSetABlankOneClearsItAndAnOverlongOneNeverArrives() {
        BlockPos floor = new BlockPos(3040, 63, 16), pos = floor.above();
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get()));
        PanelSlot slot = onlyFilledSlot(panel);
        int index = slot.ordinal();

        // The label is read back as a Component, so getString gives the plain text for comparison.
        NetworkRegistry.deliver(true, new PanelLabelPacket(pos, index, "Sander"), p);
        assertEquals("Sander", panel.label(slot).getString());
        // MAX_LENGTH + 1 is the shortest text that is refused. The throw comes out of deliver
        // itself, so the handler never changes the panel.
        assertThrows(RuntimeException.class,
                () -> NetworkRegistry.deliver(true, new PanelLabelPacket(pos, index, "x".repeat(PanelLabelPacket.MAX_LENGTH + 1)), p));
        // The earlier label is still there, which shows the refused packet applied nothing.
        assertEquals("Sander", panel.label(slot).getString());
        // Three spaces count as blank, so the label is cleared to null rather than stored as
        // whitespace.
        NetworkRegistry.deliver(true, new PanelLabelPacket(pos, index, "   "), p);
        assertNull(panel.label(slot));
        clearBlocks(floor, pos);
    }
}
