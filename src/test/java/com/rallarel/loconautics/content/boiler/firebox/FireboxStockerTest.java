/*
 * Checks that two firebox stockers under a two-block firebox expose an item input only on the
 * lower-positioned one. That input accepts fuel, refuses other items and never gives anything
 * back. The stocker then feeds its contents into the firebox over many ticks, and whatever it
 * still holds is dropped when it is broken. The test runs on the shared test server level, so it
 * clears its area and discards dropped items at the end, leaving the next test only air.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

class FireboxStockerTest {
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void thePrimaryStockerTakesFuelFromHoppersAndFeedsTheFireboxOneItemAtATime() {
        BlockPos fire = new BlockPos(1020, 65, 30);
        // Both stockers sit one block below the firebox row: west directly under fire, east under
        // the block one east of it.
        BlockPos west = fire.below(), east = fire.offset(1, -1, 0);
        // The cleared box reaches from one block west and north of the west stocker to two blocks
        // east and one south of fire, covering both fireboxes and both stockers.
        clearBlocks(west.offset(-1, 0, -1), fire.offset(2, 0, 1));
        FakePlayer p = FireboxBlockTest.player();
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_STOCKER_ITEM.get()), west, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_STOCKER_ITEM.get()), east, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire.offset(1, 0, 0), Direction.UP);
        // One tick passes before any capability is queried, so whatever the new blocks do on their
        // first tick has already run.
        TestServer.tick(1);

        // Only the stocker with the lowest position takes input; it takes fuel only, and gives nothing back.
        assertNull(LEVEL.getCapability(Capabilities.ItemHandler.BLOCK, east, Direction.NORTH));
        IItemHandler input = LEVEL.getCapability(Capabilities.ItemHandler.BLOCK, west, Direction.NORTH);
        // insertItem returns the remainder, so a count of 1 means the single iron ingot was
        // refused whole.
        assertEquals(1, input.insertItem(0, new ItemStack(Items.IRON_INGOT), false).getCount());
        // An empty remainder means all five coal were accepted.
        assertTrue(input.insertItem(0, new ItemStack(Items.COAL, 5), false).isEmpty());
        // A real, non-simulated extraction that returns empty shows the slot gives nothing back.
        assertTrue(input.extractItem(0, 1, false).isEmpty());

        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(fire);
        TestServer.tick(20);
        // Only two of the five coal have arrived after 20 ticks, so the stocker has not emptied
        // into the firebox at once.
        assertEquals(2, controller.fuelHeld());
        TestServer.tick(40);
        // Forty more ticks bring the count to 5, so every coal inserted above has moved across.
        assertEquals(5, controller.fuelHeld());

        // Fuel left in a broken stocker drops.
        input.insertItem(0, new ItemStack(Items.COAL, 3), false);
        // Block drops are turned off, so the three coal counted below can only come from the
        // stocker's stored contents, not from the block's own loot.
        LEVEL.destroyBlock(west, false, null, 512);
        // The box is widened by two blocks each way to catch items that scatter when they spawn.
        AABB around = new AABB(west).inflate(2);
        assertEquals(3, LEVEL.getEntitiesOfClass(ItemEntity.class, around, e -> true).stream()
                .mapToInt(e -> e.getItem().getCount()).sum());
        // Dropped items are discarded so they cannot turn up in another test's entity search.
        LEVEL.getEntitiesOfClass(ItemEntity.class, around, e -> true).forEach(ItemEntity::discard);
        clearBlocks(west.offset(-1, 0, -1), fire.offset(2, 0, 1));
    }
}
