/*
 * Checks what happens when a player uses a panel's parts by hand. A click presses a button for
 * twenty ticks and toggles a switch; a glass cover gates the button behind shift-uses; a held
 * bound gauge item binds an unbound gauge; a wrench opens the frequency menu; a name tag labels
 * one part; sneak-wrenching and breaking take parts off one at a time. Each test builds its panel
 * with PanelFixtures at its own z row on x 3010 and finds parts by type with slotOf, since
 * placement decides which slot the first part lands in.
 */
package com.rallarel.loconautics.content.controls.panel;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.aim;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.slotOf;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.use;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import com.rallarel.loconautics.network.packets.controls.selector.ButtonSelectorApplyPacket;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-3 (use a part), PAN-5 (wrench opens the part's menu), PAN-6 (label), PAN-7 (take and drop parts). */
class PanelHostTest {

    /** A floor panel at floor.above() with a button where the first click went and a switch in TOP_LEFT or BOTTOM_RIGHT. */
    private static PanelBlockEntity buttonAndSwitch(FakePlayer p, BlockPos floor) {
        // The button goes wherever placePanel's quarter click lands.
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get()));
        BlockPos pos = floor.above();
        // The switch is aimed at a free corner, so it never lands on the button's slot.
        use(p, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()), pos, aim(pos, free(panel)), Direction.UP);
        return panel;
    }

    private static PanelSlot free(PanelBlockEntity panel) {
        // Only TOP_LEFT is checked, so this is correct only while the button sits in TOP_LEFT or
        // in a slot other than BOTTOM_RIGHT.
        return panel.hasPart(PanelSlot.TOP_LEFT) ? PanelSlot.BOTTOM_RIGHT : PanelSlot.TOP_LEFT;
    }

    @Test
    void aClickPressesTheButtonForASecondAndTogglesTheSwitch() {
        BlockPos floor = new BlockPos(3010, 63, 0);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = buttonAndSwitch(p, floor);
        BlockPos pos = floor.above();
        PanelSlot button = slotOf(panel, ButtonPart.class), toggle = slotOf(panel, SwitchPart.class);

        // An empty-handed click returns CONSUME, and the button reads as pressed at once, before
        // any tick.
        assertEquals(InteractionResult.CONSUME, useOnSlot(p, ItemStack.EMPTY, pos, button));
        assertTrue(((ButtonPart) panel.getPart(button)).pressed(LEVEL));
        // After 19 ticks it is still pressed, and the 20th tick releases it: a hold of 20 ticks,
        // one second at the standard 20 ticks per second.
        TestServer.tick(19);
        assertTrue(((ButtonPart) panel.getPart(button)).pressed(LEVEL));
        TestServer.tick(1);
        assertFalse(((ButtonPart) panel.getPart(button)).pressed(LEVEL));

        // A switch's power flips between 15 and 0 on each click with no tick needed. Driving a
        // bound target, as PanelDriveTest shows, waits for a tick.
        useOnSlot(p, ItemStack.EMPTY, pos, toggle);
        assertEquals(15, ((SwitchPart) panel.getPart(toggle)).power());
        useOnSlot(p, ItemStack.EMPTY, pos, toggle);
        assertEquals(0, ((SwitchPart) panel.getPart(toggle)).power());
        clearBlocks(floor, pos);
    }

    @Test
    void aClosedGlassCoverBlocksTheButtonUntilAShiftUseSwingsItOpen() {
        BlockPos floor = new BlockPos(3010, 63, 4);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get()));
        BlockPos pos = floor.above();
        PanelSlot slot = slotOf(panel, ButtonPart.class);
        ButtonPart plain = (ButtonPart) panel.getPart(slot);
        // The glass option is toggled on in the plain button's options. The apply packet passes
        // back its body, cap colour and style unchanged, so only the cover changes.
        int glass = PanelStyles.BUTTON.toggle(plain.options(), PanelStyles.BUTTON_GLASS);
        NetworkRegistry.deliver(true, new ButtonSelectorApplyPacket(pos, slot.ordinal(), plain.body(), plain.capColor(), plain.style(), glass), p);

        // The use still returns CONSUME, but the closed cover takes it and the button stays
        // unpressed.
        assertEquals(InteractionResult.CONSUME, useOnSlot(p, ItemStack.EMPTY, pos, slot));
        assertFalse(((ButtonPart) panel.getPart(slot)).pressed(LEVEL), "the closed cover swallows the click");
        p.setShiftKeyDown(true);
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        assertFalse(panel.isGlassClosed(slot));
        // This second shift-use comes 3 ticks after the one that opened the cover, and it leaves
        // the cover open.
        TestServer.tick(3);
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        assertFalse(panel.isGlassClosed(slot), "a held use does not swing the cover back");
        p.setShiftKeyDown(false);
        // With the cover open and shift released, a plain click presses the button.
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        assertTrue(((ButtonPart) panel.getPart(slot)).pressed(LEVEL));
        p.setShiftKeyDown(true);
        // This shift-use comes 9 ticks after the opening (3 + 6) and closes the cover, while the
        // one after 3 ticks did not.
        TestServer.tick(6);
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        assertTrue(panel.isGlassClosed(slot));
        clearBlocks(floor, pos);
    }

    @Test
    void anUnboundGaugeIsBoundFromAHeldBoundGaugeItem() {
        BlockPos floor = new BlockPos(3010, 63, 8);
        // No block is placed at firebox; binding records only the position, which the gauge later
        // reports.
        BlockPos firebox = floor.offset(3, 1, 0);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get()));
        BlockPos pos = floor.above();
        PanelSlot slot = slotOf(panel, GaugeBlockEntity.Gauge.class);
        assertFalse(((GaugeBlockEntity.Gauge) panel.getPart(slot)).bound());

        ItemStack bound = new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get());
        bound.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get(), firebox);
        bound.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get(), GaugeMetric.PRESSURE);
        // A held bound gauge used on an unbound gauge binds the existing part instead of adding
        // one, which is why partCount stays 1.
        assertEquals(InteractionResult.CONSUME, useOnSlot(p, bound, pos, slot));
        GaugeBlockEntity.Gauge gauge = (GaugeBlockEntity.Gauge) panel.getPart(slot);
        assertEquals(firebox, gauge.firebox());
        assertEquals(GaugeMetric.PRESSURE, gauge.metric());
        assertEquals(1, panel.partCount());
        clearBlocks(floor, pos);
    }

    @Test
    void aWrenchOpensTheFrequencyMenuWhoseGhostPairSetsTheSlotLink() {
        BlockPos floor = new BlockPos(3010, 63, 12);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()));
        BlockPos pos = floor.above();
        PanelSlot slot = slotOf(panel, SwitchPart.class);

        // Using a wrench on a part returns SUCCESS and leaves the player with the frequency menu
        // open for that slot.
        assertEquals(InteractionResult.SUCCESS, useOnSlot(p, new ItemStack(AllItems.WRENCH.get()), pos, slot));
        PanelFrequencyMenu menu = assertInstanceOf(PanelFrequencyMenu.class, p.containerMenu);
        assertTrue(menu.hasFrequency());
        assertEquals(slot, menu.slot());
        // Ghost slots 0 and 1 hold the frequency pair. The pair reaches the panel when the menu is
        // closed with removed(p), so it must be set before that call.
        menu.ghostInventory.setStackInSlot(0, new ItemStack(Items.REDSTONE));
        menu.ghostInventory.setStackInSlot(1, new ItemStack(Items.GOLD_INGOT));
        menu.removed(p);

        PanelLinkTransmitter link = panel.transmitter(slot);
        assertEquals(Items.REDSTONE, link.first().getItem());
        assertEquals(Items.GOLD_INGOT, link.second().getItem());
        // With a frequency set, the switch reports itself connected through the panel.
        assertTrue(((SwitchPart) panel.getPart(slot)).connected(panel));
        // Opening the menu again shows the stored pair in the ghost slots.
        useOnSlot(p, new ItemStack(AllItems.WRENCH.get()), pos, slot);
        assertEquals(Items.REDSTONE, ((PanelFrequencyMenu) p.containerMenu).ghostInventory.getStackInSlot(0).getItem());
        clearBlocks(floor, pos);
    }

    @Test
    void aNamedNameTagLabelsTheAimedPartAndAnUnnamedOneDoesNot() {
        BlockPos floor = new BlockPos(3010, 63, 16);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = buttonAndSwitch(p, floor);
        BlockPos pos = floor.above();
        PanelSlot toggle = slotOf(panel, SwitchPart.class), button = slotOf(panel, ButtonPart.class);

        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Headlight"));
        // Only the aimed switch gets the label, and the tag is not used up.
        assertEquals(InteractionResult.SUCCESS, useOnSlot(p, tag, pos, toggle));
        assertEquals("Headlight", panel.label(toggle).getString());
        assertNull(panel.label(button));
        assertEquals(1, tag.getCount(), "the tag is not used up");
        // The stack that stackForSlot builds for the switch carries the label as its custom name.
        assertEquals("Headlight", panel.stackForSlot(toggle).get(DataComponents.CUSTOM_NAME).getString());

        // A tag with no custom name sets no label.
        useOnSlot(p, new ItemStack(Items.NAME_TAG), pos, button);
        assertNull(panel.label(button));
        clearBlocks(floor, pos);
    }

    @Test
    void sneakWrenchingTakesTheAimedPartAndTheLastOneRemovesThePanel() {
        BlockPos floor = new BlockPos(3010, 63, 20);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = buttonAndSwitch(p, floor);
        BlockPos pos = floor.above();
        PanelSlot toggle = slotOf(panel, SwitchPart.class), button = slotOf(panel, ButtonPart.class);
        // The block is read once and reused for both sneak-wrench calls.
        PanelBlock block = (PanelBlock) LEVEL.getBlockState(pos).getBlock();
        p.setShiftKeyDown(true);
        ItemStack wrench = new ItemStack(AllItems.WRENCH.get());
        // The wrench is put in hand because the UseOnContext below reads the item from the player
        // and the hand.
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);

        // What Create's wrench calls on a sneak-use of an IWrenchable block.
        block.onSneakWrenched(LEVEL.getBlockState(pos), new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(aim(pos, toggle), Direction.UP, pos, false)));
        assertFalse(panel.hasPart(toggle));
        assertTrue(panel.hasPart(button));
        // Taking the switch also clears that slot's property in the panel's block state.
        assertFalse(LEVEL.getBlockState(pos).getValue(toggle.property()));
        // The taken switch ends up in the player's inventory.
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(BoilerBlocks.GAUGE_SWITCH_ITEM.get())));

        block.onSneakWrenched(LEVEL.getBlockState(pos), new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(aim(pos, button), Direction.UP, pos, false)));
        // Taking the last part removes the panel block itself.
        assertTrue(LEVEL.getBlockState(pos).isAir());
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(BoilerBlocks.GAUGE_BUTTON_ITEM.get())));
        clearBlocks(floor, pos);
    }

    @Test
    void breakingAPanelOfTwoPopsOnlyTheAimedPartAndThenDropsTheRest() {
        BlockPos floor = new BlockPos(3010, 63, 24);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = buttonAndSwitch(p, floor);
        BlockPos pos = floor.above();
        PanelSlot toggle = slotOf(panel, SwitchPart.class), button = slotOf(panel, ButtonPart.class);
        var at = aim(pos, toggle);
        // The player stands straight above the switch and looks down (pitch 90), so the break
        // resolves to the switch's slot.
        p.moveTo(at.x, pos.getY() + 0.5, at.z, 0f, 90f); // straight above the switch, looking down

        // destroyBlock returns false because the panel survives with its button. Only the aimed
        // switch comes off, and it is dropped as an item entity within a block of the panel.
        assertFalse(p.gameMode.destroyBlock(pos), "the panel stays");
        assertFalse(panel.hasPart(toggle));
        assertTrue(panel.hasPart(button));
        assertEquals(1, LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                e -> e.getItem().is(BoilerBlocks.GAUGE_SWITCH_ITEM.get())).size(), "the switch popped");

        // The loot the panel would now drop holds only the remaining button.
        List<ItemStack> drops = Block.getDrops(LEVEL.getBlockState(pos), LEVEL, pos, panel, p, ItemStack.EMPTY);
        assertEquals(1, drops.size());
        assertEquals(BoilerBlocks.GAUGE_BUTTON_ITEM.get(), drops.get(0).getItem());
        clearBlocks(floor, pos);
    }
}
