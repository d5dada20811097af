/*
 * Tests the panel part items. They can be bound to a target block by use and unbound by a sneak
 * use, and only some blocks are accepted as targets. Using a part on a floor places a new panel
 * with it, further parts fill other slots, and parts are refused in some cases. A part picked with
 * its saved config carries that config into the aimed slot of a new panel. Each test works at its
 * own z near x 3000 through the shared PanelFixtures helpers and clears its blocks at the end.
 */
package com.rallarel.loconautics.content.controls.panel;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.aim;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.otherSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.use;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** PAN-1 (bind a part item), PAN-2 (install a part), PAN-10 (the redstone_target data map a bind reads). */
class PanelBlockItemTest {
    @Test
    void aButtonUsedOnARedstoneLampIsBoundToItAndSneakUseClearsIt() {
        BlockPos lamp = new BlockPos(3000, 64, 0);
        LEVEL.setBlockAndUpdate(lamp, Blocks.REDSTONE_LAMP.defaultBlockState());
        FakePlayer p = player(lamp);
        ItemStack button = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get());

        // A plain use binds: the position and the block id are stored on the stack, and isFoil
        // turns true.
        assertEquals(InteractionResult.SUCCESS, use(p, button, lamp, Direction.UP));
        assertEquals(lamp, button.get(LoconauticsRegistries.BUTTON_TARGET.get()));
        assertEquals(ResourceLocation.parse("minecraft:redstone_lamp"), button.get(LoconauticsRegistries.BOUND_BLOCK.get()));
        assertTrue(button.getItem().isFoil(button));

        // A sneak use on the same lamp removes both components, and the foil goes with them.
        p.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, use(p, button, lamp, Direction.UP));
        assertNull(button.get(LoconauticsRegistries.BUTTON_TARGET.get()));
        assertNull(button.get(LoconauticsRegistries.BOUND_BLOCK.get()));
        assertFalse(button.getItem().isFoil(button));
        clearBlocks(lamp, lamp);
    }

    @Test
    void onlyReceivingLinksSteamBlocksAndGaugeSourcesBind() {
        BlockPos link = new BlockPos(3004, 64, 0);
        BlockPos takeoff = link.offset(2, 0, 0);
        BlockPos firebox = link.offset(4, 0, 0);
        LEVEL.setBlockAndUpdate(link, AllBlocks.REDSTONE_LINK.getDefaultState().setValue(RedstoneLinkBlock.RECEIVER, false)); // the stand-in defaults to a receiver
        LEVEL.setBlockAndUpdate(takeoff, BoilerBlocks.STEAM_TAKEOFF.get().defaultBlockState());
        LEVEL.setBlockAndUpdate(firebox, BoilerBlocks.FIREBOX.get().defaultBlockState());
        FakePlayer p = player(link);

        ItemStack lever = new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get());
        // The use still reports SUCCESS even though nothing is stored.
        assertEquals(InteractionResult.SUCCESS, use(p, lever, link, Direction.UP));
        assertNull(lever.get(LoconauticsRegistries.LEVER_TARGET.get()), "a transmitting link is refused");
        // The same spot with RECEIVER set true lets the next use bind.
        LEVEL.setBlockAndUpdate(link, AllBlocks.REDSTONE_LINK.getDefaultState().setValue(RedstoneLinkBlock.RECEIVER, true));
        use(p, lever, link, Direction.UP);
        assertEquals(link, lever.get(LoconauticsRegistries.LEVER_TARGET.get()));

        ItemStack valve = new ItemStack(BoilerBlocks.VALVE_ITEM.get());
        // A valve binds to the steam takeoff.
        use(p, valve, takeoff, Direction.UP);
        assertEquals(takeoff, valve.get(LoconauticsRegistries.VALVE_TARGET.get()));

        ItemStack gauge = new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get());
        // A gauge bound to the firebox also gets TEMPERATURE stored as its metric.
        use(p, gauge, firebox, Direction.UP);
        assertEquals(firebox, gauge.get(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get()));
        assertEquals(GaugeMetric.TEMPERATURE, gauge.get(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get()));
        clearBlocks(link, firebox);
    }

    @Test
    void aPartUsedOnAFloorPlacesAPanelAndFurtherPartsFillItsSlots() {
        BlockPos floor = new BlockPos(3000, 63, 6);
        BlockPos lamp = floor.offset(3, 0, 0);
        LEVEL.setBlockAndUpdate(lamp, Blocks.REDSTONE_LAMP.defaultBlockState());
        FakePlayer p = player(floor);
        // Three buttons bound to the lamp and named "Horn". Placing the panel uses up one of them,
        // which leaves 2.
        ItemStack buttons = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get(), 3);
        buttons.set(LoconauticsRegistries.BUTTON_TARGET.get(), lamp);
        buttons.set(DataComponents.CUSTOM_NAME, Component.literal("Horn"));

        // placePanel uses the stack on the floor, which sets a gauge block above it with the first
        // button already in a slot.
        PanelBlockEntity panel = placePanel(p, floor, buttons);
        BlockPos pos = floor.above();
        assertTrue(LEVEL.getBlockState(pos).is(BoilerBlocks.LOCOMOTIVE_GAUGE.get()));
        assertEquals(2, buttons.getCount());
        assertEquals(1, panel.partCount());
        PanelSlot first = onlyFilledSlot(panel);
        ButtonPart button = assertInstanceOf(ButtonPart.class, panel.getPart(first));
        assertEquals(lamp, button.link());
        // The stack's custom name becomes the slot's label.
        assertEquals("Horn", panel.label(first).getString());
        // Each slot has a boolean block state property, which is true while a part sits in that
        // slot.
        assertTrue(LEVEL.getBlockState(pos).getValue(first.property()));

        PanelSlot other = otherSlot(first);
        ItemStack sw = new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        // A single switch used on the other slot returns CONSUME, takes the item and sets that
        // slot's property.
        assertEquals(InteractionResult.CONSUME, useOnSlot(p, sw, pos, other));
        assertInstanceOf(SwitchPart.class, panel.getPart(other));
        assertTrue(sw.isEmpty());
        assertTrue(LEVEL.getBlockState(pos).getValue(other.property()));
        assertEquals(2, panel.partCount());
        clearBlocks(floor, lamp);
    }

    @Test
    void anUnboundValveOrAFullPanelRefusesThePart() {
        BlockPos floor = new BlockPos(3000, 63, 12);
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get()));
        BlockPos pos = floor.above();
        p.setShiftKeyDown(true); // a plain click on a held part would use it

        ItemStack valve = new ItemStack(BoilerBlocks.VALVE_ITEM.get());
        // The panel refuses an unbound valve with FAIL, and the stack keeps its one item.
        assertEquals(InteractionResult.FAIL, use(p, valve, pos, Direction.UP));
        assertEquals(1, valve.getCount());
        assertEquals(1, panel.partCount());
        LEVEL.setBlockAndUpdate(floor.offset(1, 0, 0), Blocks.STONE.defaultBlockState());
        // Used on plain stone it fails too, and no empty panel is left above.
        assertEquals(InteractionResult.FAIL, use(p, valve, floor.offset(1, 0, 0), Direction.UP));
        assertTrue(LEVEL.getBlockState(floor.offset(1, 0, 0).above()).isAir(), "no bare panel is placed for an unbound valve");

        ItemStack buttons = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get(), 5);
        // The panel already holds one part. Three more uses fill it and take 3 of the 5 buttons,
        // so a full panel holds four parts.
        for (int i = 0; i < 3; i++) use(p, buttons, pos, Direction.UP);
        assertTrue(panel.isFull());
        assertEquals(2, buttons.getCount());
        // A further use on the full panel fails, and the stack stays at 2.
        assertEquals(InteractionResult.FAIL, use(p, buttons, pos, Direction.UP));
        assertEquals(2, buttons.getCount());
        clearBlocks(floor, floor.offset(1, 0, 0).above());
    }

    @Test
    void aPartPickedWithItsDataCarriesItsConfigIntoTheAimedSlotOfANewPanel() {
        BlockPos floor = new BlockPos(3000, 63, 18), other = floor.offset(0, 0, 3);
        FakePlayer p = player(floor);
        PanelBlockEntity source = placePanel(p, floor, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()));
        // Keeps the last slot that holds a part. The panel has only one switch, so this is that
        // switch's slot.
        PanelSlot picked = null;
        for (PanelSlot slot : source.slots()) if (source.hasPart(slot)) picked = slot;
        // An empty-hand use aimed at the switch. The copy below is expected to carry power 15 for
        // it.
        use(p, ItemStack.EMPTY, floor.above(), aim(floor.above(), picked), Direction.UP);
        source.setLabel(picked, Component.literal("Brake"));
        source.setInverted(picked, true);
        // The client's pick keeps the entries of the looked-at slot only.
        CompoundTag data = source.saveWithoutMetadata(LEVEL.registryAccess());
        // Per-slot entries are keyed by the slot's serialized name, so every other key is dropped
        // from the five per-slot compounds.
        String key = picked.getSerializedName();
        for (String tag : List.of("Gauges", "LinkFrequencies", "Labels", "Inverted", "GlassOpen"))
            data.getCompound(tag).getAllKeys().removeIf(k -> !k.equals(key));
        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get(), 2);
        // The trimmed tag goes onto the stack as block entity data.
        item.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));

        LEVEL.setBlockAndUpdate(other, Blocks.STONE.defaultBlockState());
        // A hit at 0.75, 0.75 on the stone's top picks a corner. getTargetedSlot with the same
        // point names the slot the part should land in, which need not be the picked slot.
        Vec3 corner = new Vec3(other.getX() + 0.75, other.getY() + 1, other.getZ() + 0.75);
        use(p, item, other, corner, Direction.UP);
        PanelBlockEntity copy = (PanelBlockEntity) LEVEL.getBlockEntity(other.above());
        assertEquals(1, copy.partCount());
        PanelSlot aimed = PanelBlock.getTargetedSlot(other.above(), LEVEL.getBlockState(other.above()), corner);
        assertEquals(15, assertInstanceOf(SwitchPart.class, copy.getPart(aimed)).power());
        assertEquals("Brake", copy.label(aimed).getString());
        assertTrue(copy.isInverted(aimed));
        // Placing from the two-item stack leaves its block entity data on the remaining item.
        assertTrue(item.has(DataComponents.BLOCK_ENTITY_DATA), "the stack keeps its picked data");
        clearBlocks(floor, other.above());
    }
}
