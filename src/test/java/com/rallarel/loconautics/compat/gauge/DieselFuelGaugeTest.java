/*
 * Checks that fuel pumped into a Diesel engine shows up on a panel gauge. The engine sits two east
 * and one up from the floor, and a gauge panel is bound to it. An industrial tank two blocks east
 * of the engine is filled with 4,000 mB of cerisene. A pump between them faces west; after one
 * tick it is given speed 256. Ten ticks later the gauge must read the engine as full at 1,000 mB.
 * The blocks from the floor to the tank are cleared at the end.
 */
package com.rallarel.loconautics.compat.gauge;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placeBoundPanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jesz.createdieselgenerators.DieselGeneratorsContent;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.industrial.IndustrialTankBlockEntity;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

/** A Diesel engine filled through a pump reads its fuel on a panel gauge. */
class DieselFuelGaugeTest {
    private static final BlockPos FLOOR = new BlockPos(3060, 63, 20);
    private static final BlockPos ENGINE = FLOOR.offset(2, 1, 0);

    @Test
    void aPumpFillsADieselEngineAndItsGaugeReadsTheFuel() {
        FakePlayer p = player(FLOOR);
        LEVEL.setBlockAndUpdate(ENGINE, DieselGeneratorsContent.DIESEL_ENGINE.defaultBlockState());
        PanelBlockEntity panel = placeBoundPanel(p, FLOOR, BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get(), ENGINE);

        // A tank of fuel east of the engine, and a pump between them pushing west.
        BlockPos pump = ENGINE.relative(Direction.EAST), tank = ENGINE.relative(Direction.EAST, 2);
        LEVEL.setBlock(tank, IndustrialBlocks.TANK.get().defaultBlockState(), 3);
        ((IndustrialTankBlockEntity) LEVEL.getBlockEntity(tank)).getFluidHandler()
                .fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 4000), IFluidHandler.FluidAction.EXECUTE);
        LEVEL.setBlock(pump, IndustrialBlocks.PUMP.get().defaultBlockState().setValue(PumpBlock.FACING, Direction.WEST), 3);
        // A tick runs before the pump's block entity is fetched and cast to PumpBlockEntity.
        TestServer.tick(1);
        ((PumpBlockEntity) LEVEL.getBlockEntity(pump)).setSpeed(256);
        // The reading asserts only that the engine is full after ten ticks at speed 256, not how
        // much is left in the tank.
        TestServer.tick(10);

        GaugeBlockEntity.Gauge part = (GaugeBlockEntity.Gauge) panel.getPart(onlyFilledSlot(panel));
        assertEquals("1,000 / 1,000 mB", part.metric().read(((GaugeBlockEntity) panel).sourceOf(part)));
        // The box from FLOOR to the tank covers the engine, the pump and the tank, which share
        // FLOOR's row one block up, together with the panel.
        clearBlocks(FLOOR, tank);
    }
}
