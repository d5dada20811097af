/*
 * Checks how a hose winch loses its hose. If the connector at the far end disappears, the strand,
 * its rope and the winch's link all go, and one hose item drops. If the winch is broken, the hose
 * also drops, but the connector block stays. place puts stone at y 64, uses the item on its top
 * face and returns the block above. hose builds a winch and a connector four blocks apart and
 * joins them by delivering a HoseAttachPacket for the player. hosesDropped counts hose items
 * around that span. clear wipes x 4800 to 4819 and every item entity nearby.
 */
package com.rallarel.loconautics.content.hose.winch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;
import com.rallarel.loconautics.network.packets.attachment.HoseAttachPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HoseWinchBlockEntityTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "winchman"));

    private BlockPos place(Item item, int x) {
        BlockPos stone = new BlockPos(x, 64, 0);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false));
        // The item was used on the stone's UP face, so the new block is one above the stone.
        return stone.above();
    }

    /** A winch with a hose to a connector 4 blocks away, attached as a player's client asks. */
    private HoseStrand hose(int x) {
        BlockPos winch = place(LoconauticsRegistries.HOSE_WINCH_ITEM.get(), x);
        BlockPos connector = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), x + 4);
        // The player stands midway along the span and three blocks off the row, holding a hose,
        // when the packet is handled.
        player.setPos(x + 2, 65, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.HOSE.get()));
        // Runs the attach through the packet handler for this player, the same path a client
        // request takes.
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch, null, connector), player);
        // Reads the strand back from the winch. Callers assert it is non-null before using its id
        // or positions.
        return ((HoseWinchBlockEntity) level.getBlockEntity(winch)).getAttachedStrand();
    }

    private long hosesDropped(int x) {
        // The box runs from x-1 to x+6 and from z -2 to 3, so it covers both the winch at x and
        // the connector at x+4.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(x - 1, 60, -2, x + 6, 70, 3),
                e -> e.getItem().is(LoconauticsRegistries.HOSE.get())).size();
    }

    @AfterEach
    void clear() {
        for (int x = 4800; x < 4820; x++) {
            level.setBlock(new BlockPos(x, 65, 0), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 64, 0), Blocks.AIR.defaultBlockState(), 3);
        }
        level.getEntitiesOfClass(ItemEntity.class, new AABB(4790, 55, -5, 4830, 75, 5), e -> true)
                .forEach(ItemEntity::discard);
    }

    @Test
    void hoseWhoseFarEndVanishesSnapsIntoAnItem() {
        HoseStrand strand = hose(4800);
        assertNotNull(strand);
        // After two ticks a rope exists under the strand's id, so the later null checks show that
        // it was removed.
        TestServer.tick(2);
        assertNotNull(HoseRopeManager.get(level).get(strand.id));

        // nozzleLocalPos is the connector's position here, so this makes the far end vanish.
        level.setBlock(strand.nozzleLocalPos, Blocks.AIR.defaultBlockState(), 3);
        // One tick is enough to remove the strand, the rope and the winch's link, and to drop the
        // hose.
        TestServer.tick(1);
        assertNull(HoseStrandManager.get(level).get(strand.id));
        assertNull(HoseRopeManager.get(level).get(strand.id));
        assertNull(((HoseWinchBlockEntity) level.getBlockEntity(strand.winchPos)).getAttachedStrand());
        assertEquals(1, hosesDropped(4800));
    }

    @Test
    void breakingTheWinchPullsItsHose() {
        HoseStrand strand = hose(4810);
        TestServer.tick(1);
        // No tick follows. Setting the winch to air removes the strand and drops the hose straight
        // away.
        level.setBlock(strand.winchPos, Blocks.AIR.defaultBlockState(), 3);
        assertNull(HoseStrandManager.get(level).get(strand.id));
        assertEquals(1, hosesDropped(4810));
        // Only the hose goes: the connector block at the far end stays.
        assertTrue(level.getBlockState(strand.nozzleLocalPos).is(LoconauticsRegistries.HOSE_CONNECTOR.get()));
    }
}
