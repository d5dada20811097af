/*
 * Checks panel gauges bound to three other mods' machines, one after another on the same floor
 * spot. gaugeOn places a machine with a redstone block to its east and binds a gauge panel to it;
 * reading reads that panel's one gauge with its current metric. The Diesel engine is given 500 mB
 * of water and read after ten ticks. The ion thruster is switched between its throttle, thrust and
 * ion-energy metrics through LocomotiveGaugeSelectPacket. The propeller bearing's speed is read
 * back without its sign. Each machine's blocks are cleared before the next machine is placed.
 */
package com.rallarel.loconautics.compat.gauge;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placeBoundPanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jesz.createdieselgenerators.DieselGeneratorsContent;
import com.jesz.createdieselgenerators.content.diesel_engine.IEngine;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.network.packets.controls.LocomotiveGaugeSelectPacket;
import dev.eriksonn.aeronautics.AeronauticsContent;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;
import dev.propulsionteam.propulsionsimulated.PropulsionContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Panel gauges bound to the other mods' machines: a Diesel engine, a Propulsion thruster, an Aeronautics propeller. */
class GaugeSourcesTest {
    private static final BlockPos FLOOR = new BlockPos(3060, 63, 0);
    private static final BlockPos MACHINE = FLOOR.offset(2, 1, 0);

    /** The machine at MACHINE, beside a redstone block, and a gauge bound to it on a floor panel; returns the panel. */
    private static PanelBlockEntity gaugeOn(Block machine, FakePlayer p) {
        LEVEL.setBlockAndUpdate(MACHINE, machine.defaultBlockState());
        // clearBlocks after each machine spans from FLOOR to this redstone block, so the machine,
        // the panel and the redstone are all removed together.
        LEVEL.setBlockAndUpdate(MACHINE.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        return placeBoundPanel(p, FLOOR, BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get(), MACHINE);
    }

    /**
     * Takes the panel's single filled slot, casts its part to a gauge, and reads the gauge's
     * metric from the source the panel resolves for it. A part that is not a gauge would throw
     * here.
     */
    private static String reading(PanelBlockEntity panel) {
        GaugeBlockEntity.Gauge gauge = (GaugeBlockEntity.Gauge) panel.getPart(onlyFilledSlot(panel));
        return gauge.metric().read(((GaugeBlockEntity) panel).sourceOf(gauge));
    }

    @Test
    void aGaugeReadsADieselEngineAThrusterAndAPropeller() {
        FakePlayer p = player(FLOOR);
        PanelBlockEntity panel = gaugeOn(DieselGeneratorsContent.DIESEL_ENGINE, p);
        ((IEngine) LEVEL.getBlockEntity(MACHINE)).getTank().fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE);
        TestServer.tick(10);
        // Ten ticks at 2 mB each burn 20 mB, so 500 − 20 = 480.
        assertEquals("480 / 1,000 mB", reading(panel), "at full throttle the engine burns 2 mB a tick");
        clearBlocks(FLOOR, MACHINE.relative(Direction.EAST));

        panel = gaugeOn(PropulsionContent.ION_THRUSTER, p);
        PanelSlot slot = onlyFilledSlot(panel);
        // The packet targets the panel at FLOOR.above() and names the slot by its ordinal and the
        // metric to show. The other numbers are the same in all three sends.
        NetworkRegistry.deliver(true, new LocomotiveGaugeSelectPacket(FLOOR.above(), slot.ordinal(), GaugeMetric.THRUSTER_THROTTLE, 9, 3, 4, 0), p);
        // Only the throttle reading has a tick before it; the thrust and energy readings are taken
        // right after their packets.
        TestServer.tick(1);
        assertEquals("100%", reading(panel));
        NetworkRegistry.deliver(true, new LocomotiveGaugeSelectPacket(FLOOR.above(), slot.ordinal(), GaugeMetric.THRUSTER_THRUST, 9, 3, 4, 0), p);
        assertEquals("0.00 kN", reading(panel), "an ion thruster with no energy gives no thrust");
        NetworkRegistry.deliver(true, new LocomotiveGaugeSelectPacket(FLOOR.above(), slot.ordinal(), GaugeMetric.THRUSTER_ION_ENERGY, 9, 3, 4, 0), p);
        assertEquals("0 / 10,000 FE", reading(panel));
        clearBlocks(FLOOR, MACHINE.relative(Direction.EAST));

        panel = gaugeOn(AeronauticsContent.PROPELLER_BEARING, p);
        TestServer.tick(1);
        ((PropellerBearingBlockEntity) LEVEL.getBlockEntity(MACHINE)).setSpeed(-48);
        assertEquals("48 RPM", reading(panel));
        clearBlocks(FLOOR, MACHINE.relative(Direction.EAST));
    }
}
