/*
 * Checks bucket handling on two fluid holders, and a gauge reading. A cerisene bucket used on an
 * industrial tank must stay in the survival player's hand, while the same bucket used on a Diesel
 * engine empties into it. The panel gauge bound to the engine must then read a full 1,000 mB tank,
 * and using the empty bucket on the engine must take the fuel back. The tank and the engine stand
 * side by side on the floor, and clearBlocks clears the box from the floor to the engine at the
 * end.
 */
package com.rallarel.loconautics.compat.gauge;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placeBoundPanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jesz.createdieselgenerators.DieselGeneratorsContent;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/**
 * A bucket of fuel poured into a Diesel engine fills its tank, and the panel gauge on the engine reads it;
 * the industrial tank refuses a survival player's bucket.
 */
class DieselBucketGaugeTest {
    private static final BlockPos FLOOR = new BlockPos(3060, 63, 30);
    /**
     * ENGINE is two east and one up from FLOOR and TANK is one east and one up, so the tank stands
     * directly west of the engine.
     */
    private static final BlockPos ENGINE = FLOOR.offset(2, 1, 0);
    private static final BlockPos TANK = FLOOR.offset(1, 1, 0);

    @Test
    void aBucketOfCeriseneFillsADieselEngineAndAnEmptyBucketTakesItBackButNotAnIndustrialTank() {
        FakePlayer p = player(FLOOR);
        LEVEL.setBlockAndUpdate(TANK, IndustrialBlocks.TANK.get().defaultBlockState());
        use(p, new ItemStack(CeriseneBlocks.CERISENE_BUCKET.get()), TANK, Direction.UP);
        assertTrue(p.getMainHandItem().is(CeriseneBlocks.CERISENE_BUCKET.get()), "the industrial tank refuses a survival player's bucket");
        LEVEL.setBlockAndUpdate(ENGINE, DieselGeneratorsContent.DIESEL_ENGINE.defaultBlockState());
        PanelBlockEntity panel = placeBoundPanel(p, FLOOR, BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get(), ENGINE);
        // onlyFilledSlot finds the panel's one occupied slot. The part there is cast to a gauge,
        // whose metric reads from the source the panel bound it to.
        GaugeBlockEntity.Gauge part = (GaugeBlockEntity.Gauge) panel.getPart(onlyFilledSlot(panel));

        use(p, new ItemStack(CeriseneBlocks.CERISENE_BUCKET.get()), ENGINE, Direction.EAST);
        assertTrue(p.getMainHandItem().is(Items.BUCKET), "the bucket is emptied");
        // One bucket is 1,000 mB, which fills the engine's 1,000 mB tank exactly.
        assertEquals("1,000 / 1,000 mB", part.metric().read(((GaugeBlockEntity) panel).sourceOf(part)));

        // The emptied bucket now in hand is used again on the engine's east face.
        use(p, p.getMainHandItem(), ENGINE, Direction.EAST);
        assertTrue(p.getMainHandItem().is(CeriseneBlocks.CERISENE_BUCKET.get()), "the empty bucket takes a bucketful back");
        clearBlocks(FLOOR, ENGINE);
    }
}
