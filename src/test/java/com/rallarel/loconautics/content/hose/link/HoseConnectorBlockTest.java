/*
 * Tests the link rules of hose connectors. Plain steel cable is refused, and a hose makes one
 * HOSE_LINK strand that both ends share, costing one hose item. A connector holds one link in
 * total, whether a fluid link or the far end of a winch hose. A wrench detaches the hose first,
 * giving the item back, and breaks the block only on a second use. The helpers place blocks on
 * stone and apply the wrench through ItemUseFixtures, strandsAt reads the strands recorded at a
 * position, and clear() wipes the row after each test.
 */
package com.rallarel.loconautics.content.hose.link;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.StrandFixtures.strandsAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableType;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.network.packets.attachment.HoseAttachPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HoseConnectorBlockTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("hoser");

    /** Places a hose connector on top of a stone block, as a player clicking its top face does. */
    private BlockPos connector(int x, int z) {
        return placeOnStone(player, LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), new BlockPos(x, 64, z), Direction.UP);
    }

    private void wrench(BlockPos pos) {
        // The wrench is used on the connector's top face as a player would.
        useOn(player, AllItems.WRENCH.asStack(), pos, Direction.UP);
    }

    @AfterEach
    void clear() {
        clearRow(4210, new BlockPos(4200, 65, 0), new BlockPos(4200, 64, 0));
    }

    @Test
    void hoseLinksTwoConnectorsWithOneFluidLinkEach() {
        BlockPos a = connector(4200, 0);
        BlockPos b = connector(4203, 0);
        BlockPos c = connector(4206, 0);
        // Clicking the stone's top face makes the connector face DOWN.
        assertEquals(Direction.DOWN, level.getBlockState(a).getValue(HoseConnectorBlock.FACING));

        // connectors take no plain steel cable
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 2);
        useOn(player, cable, a, Direction.UP);
        // No first-connection data on the cable stack means no pending link was even started.
        assertFalse(cable.has(SteelCableItem.firstConnection()));

        ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get(), 3);
        // The first click starts the link on the stack, and the second at b completes it.
        useOn(player, hose, a, Direction.UP);
        useOn(player, hose, b, Direction.UP);
        List<SteelCableStrand> links = strandsAt(a);
        assertEquals(1, links.size());
        assertEquals(SteelCableType.HOSE_LINK, links.get(0).type);
        // Both ends report the same strand list, so one link is recorded at a and b.
        assertEquals(links, strandsAt(b));
        // The stack goes 3 -> 2: one hose per link made.
        assertEquals(2, hose.getCount());

        // b already has its one link
        useOn(player, hose, c, Direction.UP);
        useOn(player, hose, b, Direction.UP);
        assertEquals(1, strandsAt(b).size());
        assertTrue(strandsAt(c).isEmpty());
        assertEquals(2, hose.getCount());
    }

    @Test
    void wrenchDetachesTheHoseFirstThenBreaksTheConnector() {
        BlockPos a = connector(4200, 0);
        BlockPos b = connector(4203, 0);
        ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get(), 1);
        useOn(player, hose, a, Direction.UP);
        useOn(player, hose, b, Direction.UP);
        // The only hose is used up by the link.
        assertTrue(hose.isEmpty());

        // The first wrench removes the link from both ends but leaves the block, and one hose item
        // goes to the player's inventory.
        wrench(a);
        assertTrue(strandsAt(a).isEmpty());
        assertTrue(strandsAt(b).isEmpty());
        assertTrue(level.getBlockState(a).is(LoconauticsRegistries.HOSE_CONNECTOR.get()));
        // The hose is counted across every inventory stack, so it must total exactly 1 wherever it
        // landed.
        assertEquals(1, player.getInventory().items.stream().filter(st -> st.is(LoconauticsRegistries.HOSE.get())).mapToInt(ItemStack::getCount).sum());

        // With no link left, the second wrench breaks the connector, and b is untouched.
        wrench(a);
        assertTrue(level.getBlockState(a).isAir());
        assertTrue(level.getBlockState(b).is(LoconauticsRegistries.HOSE_CONNECTOR.get()));
    }

    @Test
    void winchHosesAndFluidLinksShareAConnectorsOneLink() {
        BlockPos winch1 = place(LoconauticsRegistries.HOSE_WINCH_ITEM.get(), 4200);
        BlockPos winch2 = place(LoconauticsRegistries.HOSE_WINCH_ITEM.get(), 4201);
        BlockPos a = connector(4203, 0);
        BlockPos b = connector(4205, 0);
        BlockPos c = connector(4207, 0);
        // The player stands just south of a for the packet attaches.
        player.setPos(4203, 65, 2);
        ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get(), 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, hose);

        // a, the far end of a winch hose, takes no fluid link
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch1, null, a), player);
        // The winch's strand ends at a.
        assertEquals(a, ((HoseWinchBlockEntity) level.getBlockEntity(winch1)).getAttachedStrand().nozzleLocalPos);
        useOn(player, hose, a, Direction.UP);
        useOn(player, hose, b, Direction.UP);
        // The winch hose isn't listed by strandsAt here, so an empty list means the fluid link
        // from a was refused.
        assertTrue(strandsAt(a).isEmpty());

        // b, with a fluid link, takes no winch hose
        useOn(player, hose, b, Direction.UP);
        useOn(player, hose, c, Direction.UP);
        // Whatever pending state the refused attempt left, b ends with exactly one fluid link, to
        // c.
        assertEquals(1, strandsAt(b).size());
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch2, null, b), player);
        // A null attached strand means the winch hose to b was refused.
        assertNull(((HoseWinchBlockEntity) level.getBlockEntity(winch2)).getAttachedStrand());
    }

    /**
     * Places the given item on stone in row z 0, the same row the connectors use.
     */
    private BlockPos place(Item item, int x) {
        return placeOnStone(player, item, new BlockPos(x, 64, 0), Direction.UP);
    }
}
