/*
 * Checks how a wrench right-click treats hose blocks: a connector ignores it, while a nozzle first
 * loses its fluid link and then breaks on the next click. place sets blocks on stone in one row at
 * y 64, z 8. wrench posts the right-click event straight onto the NeoForge bus and reports whether
 * a handler cancelled it. links counts the steel cable strands whose end A lies in this test's x
 * span. clear wipes the row after each test, so no leftover block or link reaches the next one.
 */
package com.rallarel.loconautics.content.hose.link;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HoseLinkWrenchTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("fitter");

    private BlockPos place(Item item, int x) {
        return placeOnStone(player, item, new BlockPos(x, 64, 8), Direction.UP);
    }

    /** Right-clicks the block with a wrench, as the server posts it before the block's use. */
    private boolean wrench(BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        // Only event handlers run here, since no item or block use follows. A cancelled event is
        // how the test tells that something took the click.
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        return event.isCanceled();
    }

    private long links() {
        // Counts only strands with end A at z 8 and x from 4200 to 4209. Strands that other tests
        // leave in the shared level are not counted.
        return SteelCableStrandManager.get(level).all().stream().filter(s -> s.localA.getZ() == 8 && s.localA.getX() >= 4200 && s.localA.getX() < 4210).count();
    }

    @AfterEach
    void clear() {
        // Runs after each test. The bound 4210 matches the upper x limit used by links.
        clearRow(4210, new BlockPos(4200, 65, 8), new BlockPos(4200, 64, 8));
    }

    @Test
    void wrenchOnANozzleDetachesItsFluidLinkThenBreaksIt() {
        BlockPos connector = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), 4200);
        BlockPos nozzle = place(LoconauticsRegistries.HOSE_NOZZLE_ITEM.get(), 4204);
        ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get());
        // The same hose stack is used on the connector and then on the nozzle, which makes the
        // single link asserted below.
        useOn(player, hose, connector);
        useOn(player, hose, nozzle);
        assertEquals(1, links());

        // connectors are left to their own wrench handling
        assertFalse(wrench(connector));
        assertEquals(1, links());

        // The first click on the nozzle is cancelled and removes the link, but the nozzle block
        // stays in place.
        assertTrue(wrench(nozzle));
        assertEquals(0, links());
        assertTrue(level.getBlockState(nozzle).is(LoconauticsRegistries.HOSE_NOZZLE.get()));

        // With no link left, the second cancelled click breaks the nozzle to air.
        assertTrue(wrench(nozzle));
        assertTrue(level.getBlockState(nozzle).isAir());
    }
}
