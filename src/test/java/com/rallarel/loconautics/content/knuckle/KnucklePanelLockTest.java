/*
 * Binds a gauge lever to a knuckle by using the lever item on it, mounts that lever in a panel,
 * and drives it through the same LeverSetPacket a client would send. The knuckle's panel lock must
 * follow the lever: it is on at level 15 and off again at 0. The level, the player and the
 * placement helpers come from PanelFixtures.
 */
package com.rallarel.loconautics.content.knuckle;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.network.packets.controls.LeverSetPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A panel part bound to a knuckle locks its coupler (the knuckle is in the redstone_target data map). */
class KnucklePanelLockTest {

    @Test
    void aPanelLeverBoundToAKnuckleLocksIt() {
        // The packets below name pos, the block above floor, so this test relies on placePanel
        // putting the panel there.
        BlockPos floor = new BlockPos(4620, 63, 0), pos = floor.above();
        // The knuckle stands two blocks east of the panel, at the same height.
        BlockPos knuckle = floor.offset(2, 1, 0);
        LEVEL.setBlockAndUpdate(knuckle, LoconauticsRegistries.KNUCKLE.get().defaultBlockState());
        // setBlockAndUpdate creates the block entity, so the cast is read straight after placing.
        KnuckleBlockEntity be = (KnuckleBlockEntity) LEVEL.getBlockEntity(knuckle);
        FakePlayer p = player(floor);
        ItemStack lever = new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get());
        use(p, lever, knuckle, Direction.UP);
        // Using the lever item on a block stores that block's position in the LEVER_TARGET
        // component; this is the binding the panel later acts through.
        assertEquals(knuckle, lever.get(LoconauticsRegistries.LEVER_TARGET.get()));
        PanelBlockEntity panel = placePanel(p, floor, lever);
        // The packet addresses a panel slot by its ordinal, so the one filled slot is looked up
        // rather than assumed.
        PanelSlot slot = onlyFilledSlot(panel);

        // Level 15 is the full redstone strength. Two ticks let the server act on the packet and
        // reach the knuckle.
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, slot.ordinal(), 15), p);
        TestServer.tick(2);
        assertTrue(be.isPanelLocked());
        // At full strength the knuckle also reports a redstone lock.
        assertTrue(be.isRedstoneLocked());
        NetworkRegistry.deliver(true, new LeverSetPacket(pos, slot.ordinal(), 0), p);
        TestServer.tick(2);
        // Level 0 releases the panel lock; the redstone lock is not checked after release.
        assertFalse(be.isPanelLocked());
        clearBlocks(floor, knuckle);
    }
}
