/*
 * Checks that parts on a floor panel drive the blocks they are bound to once the server ticks.
 * Buttons and switches send redstone signal to a lamp or onto Create's link network, valves set a
 * steam takeoff's regulator or a small engine's throttle, and a lever and a switch set a
 * transmission's power and direction. Each test follows the same steps: place stone with a panel
 * on top through PanelFixtures, bind the part, act by slot clicks or by packets handled as if p
 * sent them, tick TestServer, then assert on the target. All tests share the one LEVEL, so each
 * uses its own z row at x 3020 and clears its blocks at the end.
 */
package com.rallarel.loconautics.content.controls.panel;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.aim;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.otherSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placeBoundPanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.use;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity;
import com.rallarel.loconautics.content.controls.panel.target.PanelSignals;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineTuning;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.network.packets.controls.LeverSetPacket;
import com.rallarel.loconautics.network.packets.controls.ValveTurnPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-4: parts drive their bound targets each server tick. */
class PanelDriveTest {

    @Test
    void aPressedButtonPowersItsRedstoneLampForTheHoldAndThenLetsGo() {
        // Rows sit four blocks apart in z (0, 4, 8, …) so the panels and targets of different
        // tests never share a block.
        BlockPos floor = new BlockPos(3020, 63, 0);
        // The target is two blocks east and one up, level with the panel at floor.above() but
        // beside it.
        BlockPos lamp = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(lamp, Blocks.REDSTONE_LAMP.defaultBlockState());
        FakePlayer p = player(floor);
        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get());
        // Setting the target component before placement binds the button, so the placed part
        // drives the lamp with no further step.
        item.set(LoconauticsRegistries.BUTTON_TARGET.get(), lamp);
        PanelBlockEntity panel = placePanel(p, floor, item);
        PanelSlot slot = onlyFilledSlot(panel);
        BlockPos pos = floor.above();

        // One tick before any click shows that an unpressed button gives the lamp 0.
        TestServer.tick(1);
        assertEquals(0, PanelSignals.at(LEVEL, lamp));
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        // The click only marks the press, and the lamp reads 15 after the next tick drives the
        // target.
        TestServer.tick(1);
        assertEquals(15, PanelSignals.at(LEVEL, lamp));
        // The signal read at the block above the lamp, from direction UP, is 15 as well.
        assertEquals(15, PanelSignals.signalFrom(LEVEL, lamp.above(), Direction.UP));
        // The button was pressed 26 ticks ago (1 + 25). PanelHostTest shows a press is held
        // through 19 ticks and released on the 20th, so the lamp is back to 0 here.
        TestServer.tick(25);
        assertEquals(0, PanelSignals.at(LEVEL, lamp));

        // Inverting a released button flips its output to 15 with no click, and one tick applies
        // it.
        panel.setInverted(slot, true);
        TestServer.tick(1);
        assertEquals(15, PanelSignals.at(LEVEL, lamp), "an inverted released button drives the lamp");
        clearBlocks(floor, lamp);
        TestServer.tick(1);
    }

    @Test
    void aSwitchWhoseLampIsGoneIsUnboundAndOneOnAFrequencyTransmitsOnTheLinkNetwork() {
        BlockPos floor = new BlockPos(3020, 63, 4);
        BlockPos lamp = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(lamp, Blocks.REDSTONE_LAMP.defaultBlockState());
        FakePlayer p = player(floor);
        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        item.set(LoconauticsRegistries.SWITCH_TARGET.get(), lamp);
        PanelBlockEntity panel = placePanel(p, floor, item);
        PanelSlot slot = onlyFilledSlot(panel);
        BlockPos pos = floor.above();
        // A switch stays on after a single click, unlike a button.
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        TestServer.tick(1);
        assertEquals(15, PanelSignals.at(LEVEL, lamp));

        // The lamp is replaced by air, so the switch's target no longer exists.
        LEVEL.setBlockAndUpdate(lamp, Blocks.AIR.defaultBlockState());
        TestServer.tick(1);
        // After a tick the switch has dropped its link to the missing target, and it outputs 0
        // there.
        assertNull(((SwitchPart) panel.getPart(slot)).link());
        assertEquals(0, PanelSignals.at(LEVEL, lamp));

        // The switch is still on, so once it has a redstone and gold ingot frequency it transmits
        // 15 on Create's link network instead.
        panel.setLinkFrequency(slot, new ItemStack(Items.REDSTONE), new ItemStack(Items.GOLD_INGOT));
        TestServer.tick(1);
        PanelLinkTransmitter link = panel.transmitter(slot);
        assertEquals(15, link.getTransmittedStrength());
        // The slot's transmitter has joined the network that Create keeps for its frequency.
        assertTrue(Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(LEVEL, link).contains(link));
        // Clicking again turns the switch off, and the transmitted strength falls to 0 on the next
        // tick.
        useOnSlot(p, ItemStack.EMPTY, pos, slot);
        TestServer.tick(1);
        assertEquals(0, link.getTransmittedStrength());

        clearBlocks(floor, pos);
        // Removing the panel leaves no live member in that frequency's network, so the transmitter
        // is no longer alive.
        assertTrue(Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(LEVEL, link).stream().noneMatch(IRedstoneLinkable::isAlive));
    }

    @Test
    void aValveSetsTheSteamTakeoffRegulatorAndOpensItFullyWhenTakenOff() {
        BlockPos floor = new BlockPos(3020, 63, 8);
        BlockPos takeoff = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(takeoff, BoilerBlocks.STEAM_TAKEOFF.get().defaultBlockState());
        FakePlayer p = player(floor);
        ItemStack item = new ItemStack(BoilerBlocks.VALVE_ITEM.get());
        item.set(LoconauticsRegistries.VALVE_TARGET.get(), takeoff);
        PanelBlockEntity panel = placePanel(p, floor, item);
        PanelSlot slot = onlyFilledSlot(panel);
        // The takeoff's block entity is read before the panel acts, and the same object is checked
        // later.
        SteamTakeoffBlockEntity be = (SteamTakeoffBlockEntity) LEVEL.getBlockEntity(takeoff);

        // A click opens the turn screen on the client: the server only sends the opener.
        assertEquals(InteractionResult.CONSUME, use(p, ItemStack.EMPTY, floor.above(), aim(floor.above(), slot), Direction.UP));
        // This packet stands for what the turn screen sends: the slot's ordinal and an angle of 90
        // degrees.
        NetworkRegistry.deliver(true, new ValveTurnPacket(floor.above(), slot.ordinal(), 90f), p);
        // The valve stores the angle as soon as the packet is handled, before any tick.
        assertEquals(90f, ((ValvePart) panel.getPart(slot)).degrees());
        TestServer.tick(1);
        // The angle maps to the regulator as a fraction of a full turn: 90 / 360 = 0.25. The
        // two-valve test fits the same rule, with 270 / 360 = 0.75.
        assertEquals(0.25f, be.regulator(), 1e-4);

        // Taking the valve off sets the regulator to 1 (fully open) at once, with no tick needed.
        panel.removePart(slot);
        assertEquals(1f, be.regulator(), 1e-4);
        clearBlocks(floor, takeoff);
    }

    @Test
    void aLeverSetsTheTransmissionSpeedAndASwitchItsDirection() {
        BlockPos floor = new BlockPos(3020, 63, 12), pos = floor.above();
        BlockPos gearbox = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(gearbox, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState());
        TransmissionBlockEntity be = (TransmissionBlockEntity) LEVEL.getBlockEntity(gearbox);
        FakePlayer p = player(floor);
        ItemStack lever = new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get());
        lever.set(LoconauticsRegistries.LEVER_TARGET.get(), gearbox);
        PanelBlockEntity panel = placePanel(p, floor, lever);
        // The switch goes into the corner across from the lever, which otherSlot keeps apart.
        PanelSlot leverSlot = onlyFilledSlot(panel), switchSlot = otherSlot(leverSlot);
        ItemStack toggle = new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        toggle.set(LoconauticsRegistries.SWITCH_TARGET.get(), gearbox);
        // Using a bound switch item on an empty slot places it there, bound to the same gearbox.
        useOnSlot(p, toggle, pos, switchSlot);

        // A lever setting of 9 reaches the transmission as power 9 after one tick.
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, leverSlot.ordinal(), 9), p);
        TestServer.tick(1);
        assertEquals(9, be.getPower());
        assertFalse(be.isReversed());
        // Toggling the switch reverses the direction and leaves the lever's power of 9 untouched.
        useOnSlot(p, ItemStack.EMPTY, pos, switchSlot);
        TestServer.tick(1);
        assertTrue(be.isReversed());
        assertEquals(9, be.getPower());
        clearBlocks(floor, gearbox);
    }

    @Test
    void twoValvesOnOneTakeoffDriveItWithTheWiderOpening() {
        BlockPos floor = new BlockPos(3020, 63, 16), pos = floor.above();
        BlockPos takeoff = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(takeoff, BoilerBlocks.STEAM_TAKEOFF.get().defaultBlockState());
        FakePlayer p = player(floor);
        // Both valves come from one stack of two that carries the takeoff as target. The same
        // stack then places the second valve.
        ItemStack valves = new ItemStack(BoilerBlocks.VALVE_ITEM.get(), 2);
        valves.set(LoconauticsRegistries.VALVE_TARGET.get(), takeoff);
        PanelBlockEntity panel = placePanel(p, floor, valves);
        PanelSlot first = onlyFilledSlot(panel), second = otherSlot(first);
        p.setShiftKeyDown(true);
        useOnSlot(p, valves, pos, second);
        // The first valve is turned three quarters (270°) and the second one quarter (90°).
        NetworkRegistry.deliver(true, new ValveTurnPacket(pos, first.ordinal(), 270f), p);
        NetworkRegistry.deliver(true, new ValveTurnPacket(pos, second.ordinal(), 90f), p);

        // The regulator takes the wider of the two openings: max(270/360, 90/360) = 0.75, not
        // their sum (1.0) or mean (0.5).
        TestServer.tick(2);
        assertEquals(0.75f, ((SteamTakeoffBlockEntity) LEVEL.getBlockEntity(takeoff)).regulator(), 1e-4);
        clearBlocks(floor, takeoff);
    }

    @Test
    void aLeverThrottlesASmallEngineAndAGaugeOnItsThrottleFollows() {
        BlockPos floor = new BlockPos(3020, 63, 20), pos = floor.above();
        BlockPos engine = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(engine, SmallEngineBlocks.ENGINES.get(DyeColor.RED).get().defaultBlockState());
        FakePlayer p = player(floor);
        // placeBoundPanel binds the lever by using it on top of the engine before the panel is
        // placed.
        PanelBlockEntity panel = placeBoundPanel(p, floor, BoilerBlocks.GAUGE_LEVER_ITEM.get(), engine);
        PanelSlot leverSlot = onlyFilledSlot(panel), gaugeSlot = otherSlot(leverSlot);
        ItemStack gauge = new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get());
        // Using the gauge item on the engine binds it there. The metric is then set to the
        // throttle before the gauge goes into the free corner.
        use(p, gauge, engine, Direction.UP);
        gauge.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get(), GaugeMetric.SMALL_ENGINE_THROTTLE);
        useOnSlot(p, gauge, pos, gaugeSlot);

        NetworkRegistry.deliver(true, new LeverSetPacket(pos, leverSlot.ordinal(), 10), p);
        // The wait is long so that both the engine's control signal and the gauge's animated value
        // have settled before they are read.
        TestServer.tick(60);
        assertEquals(10, ((SmallEngineBlockEntity) LEVEL.getBlockEntity(engine)).getControlSignal());
        // The gauge shows the throttle as SmallEngineTuning's speed fraction for signal 10, to
        // within 0.01.
        assertEquals(SmallEngineTuning.speedFraction(10), panel.animation(gaugeSlot).getValue(), 0.01);
        clearBlocks(floor, engine);
    }

    @Test
    void aValveOnASmallEngineSnapsToOneOfFourteenStepsAndThrottlesTheRest() {
        BlockPos floor = new BlockPos(3020, 63, 24), pos = floor.above();
        BlockPos engine = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(engine, SmallEngineBlocks.ENGINES.get(DyeColor.RED).get().defaultBlockState());
        FakePlayer p = player(floor);
        PanelBlockEntity panel = placeBoundPanel(p, floor, BoilerBlocks.VALVE_ITEM.get(), engine);
        PanelSlot slot = onlyFilledSlot(panel);

        // A valve bound to a small engine snaps to fourteenths of a turn, each 360/14 ≈ 25.71°. So
        // 100° is about 3.89 steps, rounds to step 4, and is stored as 4 × 25.71 ≈ 102.86°.
        NetworkRegistry.deliver(true, new ValveTurnPacket(pos, slot.ordinal(), 100f), p);
        TestServer.tick(1);
        assertEquals(4 * 360f / 14, ((ValvePart) panel.getPart(slot)).degrees(), 1e-3);
        TestServer.tick(60);
        // Step 4 of the valve gives the engine a control signal of 10.
        assertEquals(10, ((SmallEngineBlockEntity) LEVEL.getBlockEntity(engine)).getControlSignal());
        clearBlocks(floor, engine);
    }
}
