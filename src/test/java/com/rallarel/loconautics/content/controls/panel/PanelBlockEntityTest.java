/*
 * Tests how a panel's bound links behave after its block and saved data are copied to a new spot,
 * and checks the goggle tooltip it builds. Each test places a floor panel holding one button bound
 * to a redstone lamp. The move and paste tests copy the panel with copyTo, then run afterMove or
 * wait some ticks, and read the button's link back. The tooltip test fills a second slot instead.
 * Tests use separate z rows near x 3030 and clear them at the end.
 */
package com.rallarel.loconautics.content.controls.panel;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.otherSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** PAN-9 (bound targets follow a moved or pasted panel), PAN-8 (goggle readout). */
class PanelBlockEntityTest {

    /** A floor panel at floor.above() holding one button bound to the lamp. */
    private static PanelBlockEntity buttonPanel(BlockPos floor, BlockPos lamp) {
        // The lamp is placed first so the binding written to the item points at a real block.
        LEVEL.setBlockAndUpdate(lamp, Blocks.REDSTONE_LAMP.defaultBlockState());
        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get());
        // The binding is set directly as a data component on the item, without a bind by use.
        item.set(LoconauticsRegistries.BUTTON_TARGET.get(), lamp);
        return placePanel(player(floor), floor, item);
    }

    private static BlockPos link(PanelBlockEntity panel) {
        // Returns the link of the first slot, in slots() order, that holds a ButtonPart, and fails
        // the test when there is none.
        for (PanelSlot slot : panel.slots()) if (panel.getPart(slot) instanceof ButtonPart button) return button.link();
        throw new AssertionError("no button");
    }

    /** The block and its data set down at {@code to}, as a move or a paste does. */
    private static PanelBlockEntity copyTo(BlockState state, CompoundTag data, BlockPos to) {
        // Stone below gives the floor panel something to stand on.
        LEVEL.setBlockAndUpdate(to.below(), Blocks.STONE.defaultBlockState());
        LEVEL.setBlockAndUpdate(to, state);
        PanelBlockEntity copy = (PanelBlockEntity) LEVEL.getBlockEntity(to);
        // Loading the saved tag into the new block entity is what gives the copy its parts and
        // links.
        copy.loadWithComponents(data, LEVEL.registryAccess());
        return copy;
    }

    @Test
    void aMovedPanelFollowsItsLampOnlyWhereTheOldSpotWasLeftEmpty() {
        BlockPos floor = new BlockPos(3030, 63, 0), lamp = floor.offset(2, 1, 0);
        BlockPos from = floor.above(), to = from.offset(0, 0, 3);
        PanelBlockEntity panel = buttonPanel(floor, lamp);
        BlockState state = LEVEL.getBlockState(from);
        // Saved before anything is cleared, so the data still links to the old lamp.
        CompoundTag data = panel.saveWithoutMetadata(LEVEL.registryAccess());
        // Removes the panel, its floor and the old lamp, which leaves the old lamp spot empty.
        clearBlocks(floor, lamp);
        // The new lamp is shifted 3 along z, the same shift as the panel.
        LEVEL.setBlockAndUpdate(lamp.offset(0, 0, 3), Blocks.REDSTONE_LAMP.defaultBlockState());

        PanelBlockEntity moved = copyTo(state, data, to);
        ((PanelBlock) state.getBlock()).afterMove(LEVEL, LEVEL, state, from, to);
        TestServer.tick(1);
        assertEquals(lamp.offset(0, 0, 3), link(moved));

        // Moved back while the old lamp spot is still taken: the bound lamp stays.
        BlockPos back = to.offset(0, 0, 3);
        PanelBlockEntity again = copyTo(state, moved.saveWithoutMetadata(LEVEL.registryAccess()), back);
        ((PanelBlock) state.getBlock()).afterMove(LEVEL, LEVEL, state, to, back);
        TestServer.tick(1);
        assertEquals(lamp.offset(0, 0, 3), link(again));
        clearBlocks(floor, back.offset(2, 0, 0));
    }

    @Test
    void aPastedPanelFollowsTheLampCopyOnceItAppears() {
        BlockPos floor = new BlockPos(3030, 63, 10), lamp = floor.offset(2, 1, 0);
        BlockPos pos = floor.above(), paste = pos.offset(0, 0, 6);
        PanelBlockEntity panel = buttonPanel(floor, lamp);
        CompoundTag data = new CompoundTag();
        // Data written by writeSafe with no afterMove call follows, as in a paste.
        panel.writeSafe(data, LEVEL.registryAccess());

        PanelBlockEntity copy = copyTo(LEVEL.getBlockState(pos), data, paste);
        // There is no lamp yet at the pasted offset of 6, so after ten ticks the link still points
        // at the original lamp.
        TestServer.tick(10);
        assertEquals(lamp, link(copy), "no lamp copy yet");
        // Once a lamp appears at the same offset, the copy's link follows it within ten ticks,
        // while the source panel keeps its own lamp.
        LEVEL.setBlockAndUpdate(lamp.offset(0, 0, 6), Blocks.REDSTONE_LAMP.defaultBlockState());
        TestServer.tick(10);
        assertEquals(lamp.offset(0, 0, 6), link(copy));
        assertEquals(lamp, link(panel));
        clearBlocks(floor, paste.offset(2, 0, 0));
    }

    @Test
    void theGoggleReadoutListsEachPartWithItsStateLabelAndInversion() {
        BlockPos floor = new BlockPos(3030, 63, 20), lamp = floor.offset(2, 1, 0), pos = floor.above();
        PanelBlockEntity panel = buttonPanel(floor, lamp);
        FakePlayer p = player(floor);
        // The panel's one button. The switch goes into a different slot.
        PanelSlot button = onlyFilledSlot(panel);
        PanelSlot toggle = otherSlot(button);
        useOnSlot(p, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()), pos, toggle);
        useOnSlot(p, ItemStack.EMPTY, pos, toggle);
        panel.setLabel(button, Component.literal("Horn"));
        panel.setInverted(button, true);

        List<Component> tooltip = new ArrayList<>();
        // The call returns true when it added lines. Each line is stripped of its indent before
        // comparing.
        assertTrue(panel.addToGoggleTooltip(tooltip, false));
        List<String> lines = tooltip.stream().map(c -> c.getString().strip()).toList();
        // A part's header is followed by its label, its state and, when set, "Inverted". The
        // unbound, unlabelled switch shows "Not connected" right after its header.
        int b = lines.indexOf("Button:"), s = lines.indexOf("Switch:");
        assertEquals("Horn", lines.get(b + 1));
        assertEquals("Released", lines.get(b + 2));
        assertEquals("Inverted", lines.get(b + 3));
        assertEquals(List.of("Switch:", "Not connected"), lines.subList(s, s + 2));
        clearBlocks(floor, lamp);
    }
}
