/*
 * Sends the client-to-server strand payloads through NetworkRegistry as a fake player would and
 * checks what the server does with them. These cover breaking a steel cable, linking two hose
 * connectors, and attaching a hose from a winch to a connector or to a nozzle on a sub-level.
 * place puts each block on stone in row z 0, and count totals an item across the main inventory.
 * The checks cover reach, the item in hand, the item used up, and refusals. clear resets the rows
 * used.
 */
package com.rallarel.loconautics.network.packets.attachment;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.StrandFixtures.strandsAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.SteelCableType;
import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Client-to-server payloads of the strand jobs, handled as the server receives them. */
class AttachmentPacketsTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("sender");

    private BlockPos place(Item item, int x, Direction face) {
        // The yaw is set to 180 before each placement, so every block is placed from the same
        // facing.
        player.setYRot(180);
        return placeOnStone(player, item, new BlockPos(x, 64, 0), face);
    }

    private int count(Item item) {
        // Inventory.items is the main inventory only, so items in the offhand are not counted.
        return player.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @AfterEach
    void clear() {
        clearRow(4310, new BlockPos(4300, 65, 0), new BlockPos(4300, 64, 1), new BlockPos(4300, 64, 0));
    }

    @Test
    void breakRequestBreaksACableInReachAndHandsItBack() {
        BlockPos a = place(LoconauticsRegistries.KNUCKLE_ITEM.get(), 4300, Direction.SOUTH);
        BlockPos b = place(LoconauticsRegistries.KNUCKLE_ITEM.get(), 4304, Direction.SOUTH);
        // Using a stack of two cables on a and then on b strings one cable and uses one up. The
        // hand is then emptied, so the cable handed back by the break lands elsewhere in the
        // inventory and shows in count.
        useOn(player, new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 2), a);
        useOn(player, player.getMainHandItem(), b);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        UUID id = strandsAt(a).get(0).id;

        // The knuckles stand at x 4300 and 4304 in row z 0. At z 30 the player is out of reach and
        // the strand survives. At z 10 the same request breaks it, clears b and returns the one
        // cable.
        player.setPos(4302, 64, 30);
        NetworkRegistry.deliver(true, new SteelCableBreakPacket(id), player);
        assertNotNull(SteelCableStrandManager.get(level).get(id));

        player.setPos(4302, 64, 10);
        NetworkRegistry.deliver(true, new SteelCableBreakPacket(id), player);
        assertNull(SteelCableStrandManager.get(level).get(id));
        assertEquals(0, strandsAt(b).size());
        assertEquals(1, count(LoconauticsRegistries.STEEL_CABLE.get()));
    }

    @Test
    void linkRequestWithAHoseInHandLinksTwoConnectors() {
        BlockPos a = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), 4300, Direction.UP);
        BlockPos b = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), 4305, Direction.UP);
        // The hose is held in the offhand. Linking the two connectors uses one of the two hoses,
        // leaving a count of 1.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(LoconauticsRegistries.HOSE.get(), 2));
        // The client sends the link as the player clicks the second connector, so it is in reach.
        player.setPos(4302, 65, 3);

        NetworkRegistry.deliver(true, new HoseLinkPacket(a, b), player);
        assertEquals(1, strandsAt(a).size());
        assertEquals(SteelCableType.HOSE_LINK, strandsAt(b).get(0).type);
        assertEquals(1, player.getOffhandItem().getCount());
    }

    @Test
    void attachRequestSpoolsAHoseFromAFreeWinchToAConnector() {
        BlockPos winch = place(LoconauticsRegistries.HOSE_WINCH_ITEM.get(), 4300, Direction.UP);
        BlockPos connector = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), 4304, Direction.UP);
        BlockPos other = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), 4307, Direction.UP);
        player.setPos(4302, 65, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // no hose in hand
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch, null, connector), player);
        assertNull(((HoseWinchBlockEntity) level.getBlockEntity(winch)).getAttachedStrand());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.HOSE.get(), 2));
        // A null sub-level id means the connector position is in the world. The strand is the same
        // object that HoseStrandManager holds, its nozzle position is the connector, and one hose
        // is used up.
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch, null, connector), player);
        HoseStrand strand = ((HoseWinchBlockEntity) level.getBlockEntity(winch)).getAttachedStrand();
        assertNotNull(strand);
        assertSame(strand, HoseStrandManager.get(level).get(strand.id));
        assertEquals(connector, strand.nozzleLocalPos);
        assertEquals(1, player.getMainHandItem().getCount());

        // the winch holds one hose
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch, null, other), player);
        assertSame(strand, ((HoseWinchBlockEntity) level.getBlockEntity(winch)).getAttachedStrand());
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void attachRequestTakesANozzleOnlyOnASubLevel() {
        BlockPos winch = place(LoconauticsRegistries.HOSE_WINCH_ITEM.get(), 4300, Direction.UP);
        BlockPos nozzle = place(LoconauticsRegistries.HOSE_NOZZLE_ITEM.get(), 4304, Direction.UP);
        player.setPos(4302, 65, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.HOSE.get(), 2));
        HoseWinchBlockEntity be = (HoseWinchBlockEntity) level.getBlockEntity(winch);

        // A nozzle standing in the world is refused.
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch, null, nozzle), player);
        assertNull(be.getAttachedStrand());

        // Only the nozzle block is assembled, inside a one-block bounding box, so the new
        // sub-level holds just that block. Its plot centre block is taken as the nozzle's local
        // position.
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, nozzle, List.of(nozzle),
                new BoundingBox3i(nozzle.getX(), nozzle.getY(), nozzle.getZ(), nozzle.getX(), nozzle.getY(), nozzle.getZ()));
        try {
            BlockPos local = sub.getPlot().getCenterBlock();
            NetworkRegistry.deliver(true, new HoseAttachPacket(winch, sub.getUniqueId(), local), player);
            HoseStrand strand = be.getAttachedStrand();
            assertNotNull(strand);
            assertEquals(sub.getUniqueId(), strand.nozzleSubLevelId);
            assertEquals(local, strand.nozzleLocalPos);
            assertEquals(1, player.getMainHandItem().getCount());
        } finally {
            level.setBlock(winch, Blocks.AIR.defaultBlockState(), 3);
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }
}
