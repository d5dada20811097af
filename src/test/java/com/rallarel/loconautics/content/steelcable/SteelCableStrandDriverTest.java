/*
 * Strings one cable between two knuckles 4 blocks apart and checks that after two server ticks its
 * rope is active. Breaking one end then removes the strand and the rope from their managers,
 * releases the other knuckle and drops exactly one steel cable item nearby. The dropped item is
 * discarded at the end.
 */
package com.rallarel.loconautics.content.steelcable;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.strandIdsAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SteelCableStrandDriverTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("driver");

    @AfterEach
    void clear() {
        clearRow(4110, new BlockPos(4100, 64, 0), new BlockPos(4100, 64, 1), new BlockPos(4100, 64, 2));
    }

    @Test
    void cableGoesLiveOnTheServerTickAndSnapsIntoAnItemWhenAnEndIsBroken() {
        BlockPos a = knuckle(player, 4100, 0);
        BlockPos b = knuckle(player, 4104, 0);
        // Two items are enough; stringing the cable uses one.
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 2);
        useOn(player, cable, a);
        useOn(player, cable, b);
        UUID id = strandIdsAt(a).iterator().next();
        // The rope becomes active only within these server ticks, not when the cable is used.
        TestServer.tick(2);
        assertTrue(SteelCableRopeManager.get(level).get(id).isActive());

        // The end is replaced by air with updates, and the snap shows after one tick.
        level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        TestServer.tick(1);
        assertTrue(SteelCableStrandManager.get(level).get(id) == null);
        assertTrue(SteelCableRopeManager.get(level).get(id) == null);
        assertFalse(((SteelCableHolder) level.getBlockEntity(a)).holdsStrand(id));
        // The box from x 4099 to 4106, y 60 to 68 and z -2 to 3 surrounds both knuckles.
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(4099, 60, -2, 4106, 68, 3),
                e -> e.getItem().is(LoconauticsRegistries.STEEL_CABLE.get()));
        assertEquals(1, drops.size());
        // The dropped item is discarded so it cannot be found by a later search in the same world.
        drops.forEach(e -> e.discard());
    }
}
