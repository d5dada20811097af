/*
 * Uses a steel cable stack on knuckles through a fake player. The first click stores the clicked
 * position in the stack's firstConnection component. A second click on another knuckle strings one
 * strand between them, uses one item and clears the component. The refused cases use up no items
 * and leave the component empty: the same holder twice, ends 70 blocks apart, a sneaking second
 * click, and a knuckle that already holds a cable.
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
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SteelCableItemTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("cabler");

    @AfterEach
    void clear() {
        // Clears the knuckles the tests place near x 4000 after each test.
        clearRow(4100, new BlockPos(4000, 64, 0), new BlockPos(4000, 64, 1), new BlockPos(4000, 64, 2));
    }

    @Test
    void secondClickOnAnotherKnuckleStringsACableBetweenThem() {
        BlockPos a = knuckle(player, 4000, 0);
        // The knuckles stand 3 blocks apart along x.
        BlockPos b = knuckle(player, 4003, 0);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 4);
        useOn(player, cable, a);
        // Arming the cable stores the first end on the stack without using an item.
        assertEquals(a, cable.get(SteelCableItem.firstConnection()));
        useOn(player, cable, b);

        Set<UUID> ids = strandIdsAt(a);
        assertEquals(1, ids.size());
        // Both holders report the same single strand id.
        assertEquals(ids, strandIdsAt(b));
        UUID id = ids.iterator().next();
        assertTrue(((SteelCableHolder) level.getBlockEntity(a)).holdsStrand(id));
        assertTrue(((SteelCableHolder) level.getBlockEntity(b)).holdsStrand(id));
        // The rest length equals the distance between the ends: 4003 - 4000 = 3.
        assertEquals(3.0, SteelCableStrandManager.get(level).get(id).restLength, 1e-6);
        // Only the completed cable uses an item: 4 - 1 = 3.
        assertEquals(3, cable.getCount());
        assertFalse(cable.has(SteelCableItem.firstConnection()));
    }

    @Test
    void refusedCablesUseNoItemAndDisarm() {
        BlockPos a = knuckle(player, 4010, 0);
        BlockPos b = knuckle(player, 4013, 0);
        BlockPos far = knuckle(player, 4080, 0);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 4);

        // the same holder twice
        useOn(player, cable, a);
        // Clicking the stored end again disarms the stack instead of making a strand.
        useOn(player, cable, a);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        // 70 blocks apart, beyond the 64-block range
        useOn(player, cable, a);
        // The ends are 4080 - 4010 = 70 blocks apart.
        useOn(player, cable, far);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        assertTrue(strandIdsAt(a).isEmpty());
        // None of the refusals above used an item.
        assertEquals(4, cable.getCount());

        // sneaking clears a stored first end
        useOn(player, cable, a);
        // Sneaking stays on only for the second click.
        player.setShiftKeyDown(true);
        useOn(player, cable, b);
        player.setShiftKeyDown(false);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        assertTrue(strandIdsAt(b).isEmpty());

        // a knuckle holds one cable: a full one is no valid first end
        useOn(player, cable, a);
        // This cable between a and b is the one successful use, which leaves 3 items.
        useOn(player, cable, b);
        assertEquals(1, strandIdsAt(a).size());
        // The full knuckle does not arm the stack.
        useOn(player, cable, a);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        assertEquals(3, cable.getCount());
    }
}
