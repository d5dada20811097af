/*
 * Places a panel with one locomotive gauge whose item carries a firebox target and the TEMPERATURE
 * metric. It then sends LocomotiveGaugeSelectPacket to change the gauge. A metric from the same
 * group is taken, the look values are clamped, and the firebox target from the item is kept. A
 * metric from another group is refused.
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
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** PAN-5, the gauge screen: metric and look of one gauge. */
class LocomotiveGaugeSelectPacketTest {

    @Test
    void theGaugeTakesAMetricOfItsOwnGroupAndClampedLooks() {
        BlockPos floor = new BlockPos(3040, 63, 4), pos = floor.above();
        FakePlayer p = player(floor);
        ItemStack item = new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get());
        // The firebox target is stored on the item before placement, and the gauge must still
        // report it after the select packet.
        item.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get(), floor.offset(3, 1, 0));
        item.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get(), GaugeMetric.TEMPERATURE);
        PanelBlockEntity panel = placePanel(p, floor, item);
        PanelSlot slot = onlyFilledSlot(panel);

        // From 99 and -4, the gauge stores background 35 and front 0, which gives the clamp's
        // upper and lower bounds. The last two values are sent but not checked here.
        NetworkRegistry.deliver(true, new LocomotiveGaugeSelectPacket(pos, slot.ordinal(), GaugeMetric.PRESSURE, 99, -4, 2, 0), p);
        GaugeBlockEntity.Gauge gauge = (GaugeBlockEntity.Gauge) panel.getPart(slot);
        assertEquals(GaugeMetric.PRESSURE, gauge.metric());
        assertEquals(35, gauge.background());
        assertEquals(0, gauge.front());
        assertEquals(floor.offset(3, 1, 0), gauge.firebox());

        // TEMPERATURE to PRESSURE was accepted, so those two share a group. SPEEDOMETER_RPM is
        // refused and the metric stays PRESSURE.
        NetworkRegistry.deliver(true, new LocomotiveGaugeSelectPacket(pos, slot.ordinal(), GaugeMetric.SPEEDOMETER_RPM, 1, 1, 1, 0), p);
        assertEquals(GaugeMetric.PRESSURE, ((GaugeBlockEntity.Gauge) panel.getPart(slot)).metric(), "another group's metric is refused");
        clearBlocks(floor, pos);
    }
}
