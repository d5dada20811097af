/*
 * Delivers a button-screen apply packet for a panel whose only part is a gauge button bound to a
 * lamp, then reads that part back. It checks that look values beyond their ranges are clamped and
 * that the binding survives. The fixtures place the panel from a fake player standing on the floor
 * block. onlyFilledSlot finds the button's slot, and NetworkRegistry.deliver runs the packet as
 * that player.
 */
package com.rallarel.loconautics.network.packets.controls.selector;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-5, the button screen: a re-skin keeps the binding. */
class ButtonSelectorApplyPacketTest {

    @Test
    void aReskinClampsTheLookAndKeepsTheLink() {
        // The panel sits one block above the floor, and the lamp is three blocks east and one up.
        // Each panel test here uses its own z row (8, 12, 16) at the same x, so their blocks never
        // overlap.
        BlockPos floor = new BlockPos(3040, 63, 8), pos = floor.above(), lamp = floor.offset(3, 1, 0);
        FakePlayer p = player(floor);
        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get());
        // The BUTTON_TARGET component on the item is what gives the placed part its link. The last
        // check compares against the same lamp position.
        item.set(LoconauticsRegistries.BUTTON_TARGET.get(), lamp);
        PanelBlockEntity panel = placePanel(p, floor, item);
        PanelSlot slot = onlyFilledSlot(panel);

        // The asserts expect 9 and 50 to land on the top body variant and the top palette colour,
        // style 1 to pass as is, and -1 to come out as clampOptions makes it.
        NetworkRegistry.deliver(true, new ButtonSelectorApplyPacket(pos, slot.ordinal(), 9, 50, 1, -1), p);
        ButtonPart button = (ButtonPart) panel.getPart(slot);
        assertEquals(PanelPartType.BODY_VARIANTS - 1, button.body());
        assertEquals(PanelPartType.PALETTE_COLORS - 1, button.capColor());
        assertEquals(1, button.style());
        assertEquals(PanelStyles.BUTTON.clampOptions(-1), button.options());
        assertEquals(lamp, button.link());
        // Cleanup runs only when every assert passes, because it is not in a finally block.
        clearBlocks(floor, pos);
    }
}
