/*
 * Checks bogey item placement and the casing swap. A bogey item holding the Create standard choice
 * places Create's small bogey in the cell in front of the clicked face, uses up one item, and is
 * refused with the stack kept when that cell is taken. A CasingSwapPacket handled for a player
 * turns held railway casings into bogey items and back, keeping the stack count.
 */
package com.rallarel.loconautics.content.casingpicker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.network.packets.casingpicker.CasingSwapPacket;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BogeyItemTest {

    @Test
    void bareBogeyItemPlacesCreatesStandardBogeyBesideTheClickedFace() {
        ServerLevel level = TestServer.level();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "bogey"));
        player.moveTo(2040.5, 64, 4.5, 180, 0); // looking north
        BlockPos wall = new BlockPos(2040, 64, 0);
        BlockPos target = wall.relative(Direction.SOUTH);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());

        // The stack starts at two, so one placement leaves one.
        ItemStack stack = BogeyItem.of(BogeyChoice.CREATE_STANDARD, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit lies on the wall's south face at z 1.0, so the bogey goes into target, the cell
        // just south of the wall.
        BlockHitResult hit = new BlockHitResult(new Vec3(2040.5, 64.5, 1.0), Direction.SOUTH, wall, false);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, hit);
        assertEquals(AllBlocks.SMALL_BOGEY.get(), level.getBlockState(target).getBlock());
        // With the player looking north, the bogey is placed with its axis along Z.
        assertEquals(Direction.Axis.Z, level.getBlockState(target).getValue(AbstractBogeyBlock.AXIS));
        assertEquals(1, stack.getCount());

        // The spot is taken now: a second bogey through the same face is refused and kept.
        level.setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
        InteractionResult refused = player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, hit);
        // The refusal comes back as FAIL and spends nothing.
        assertEquals(InteractionResult.FAIL, refused);
        assertEquals(1, stack.getCount());
        assertTrue(level.getBlockState(target).is(Blocks.STONE));

        level.setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
    }

    @Test
    void casingSwapTradesTheHeldCasingForBogeysAndBackKeepingTheCount() {
        FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "picker"));
        // The player holds five railway casings before any swap.
        player.setItemInHand(InteractionHand.MAIN_HAND, AllBlocks.RAILWAY_CASING.asStack(5));
        // deliver passes the packet to its handler as though this player had sent it; true asks
        // for bogeys.
        NetworkRegistry.deliver(true, new CasingSwapPacket(true), player);
        ItemStack bogeys = player.getMainHandItem();
        assertTrue(bogeys.getItem() instanceof BogeyItem, bogeys.toString());
        // All five casings become five bogey items with the standard choice.
        assertEquals(5, bogeys.getCount());
        assertEquals(BogeyChoice.CREATE_STANDARD, BogeyItem.choiceOf(bogeys));

        // Asking for bogeys again while holding bogeys changes nothing; asking back gives casings.
        NetworkRegistry.deliver(true, new CasingSwapPacket(true), player);
        assertTrue(player.getMainHandItem().getItem() instanceof BogeyItem);
        // false asks for casings back, and the count of 5 comes back with them.
        NetworkRegistry.deliver(true, new CasingSwapPacket(false), player);
        assertTrue(AllBlocks.RAILWAY_CASING.isIn(player.getMainHandItem()));
        assertEquals(5, player.getMainHandItem().getCount());
    }
}
