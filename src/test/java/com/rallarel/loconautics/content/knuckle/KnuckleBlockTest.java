/*
 * Places a knuckle in the live test level with a fake player, checks which way it faces and which
 * height slot it takes, then turns it with a wrench and takes away the stone behind it. The fields
 * fix one stone cell and the knuckle cell just south of it. Both are shared by the test and by
 * clear(), which runs after each test and sets both back to air so a rerun starts from empty
 * cells.
 */
package com.rallarel.loconautics.content.knuckle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KnuckleBlockTest {
    private final ServerLevel level = TestServer.level();
    /**
     * A fake player with a fresh random id; its gameMode is used so that item use goes through the
     * server's normal click handling rather than calling the block directly.
     */
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "coupler"));
    private final BlockPos stone = new BlockPos(4600, 64, 0);
    /**
     * A click on the stone's south face places the new block into this cell, so every check below
     * reads it here.
     */
    private final BlockPos knuckle = stone.relative(Direction.SOUTH);

    @AfterEach
    void clear() {
        // The knuckle is cleared before the stone, so removing the stone never acts on a knuckle
        // still leaning on it. Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(knuckle, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void placedAgainstASupportFacingAwayAndWrenchCyclesItsHeight() {
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get());
        // Yaw 180 turns the player north, toward the stone's south face, so "facing away" from the
        // support means SOUTH, the same way the player looks back.
        player.setYRot(180);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // aimed at the top part of the stone's south face
        player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(4600.5, 64.8, 1.0), Direction.SOUTH, stone, false));
        // useItemOn has placed the block by the time it returns, so the state can be read at once
        // without a tick.
        BlockState state = level.getBlockState(knuckle);
        assertTrue(state.is(LoconauticsRegistries.KNUCKLE.get()));
        assertEquals(Direction.SOUTH, state.getValue(HorizontalDirectionalBlock.FACING));
        // The hit sits at y 64.8, which is 0.8 of the way up the face, and that picks the TOP
        // slot.
        assertEquals(CopycatPlacement.TOP, state.getValue(CopycatPlacement.PLACEMENT));

        ItemStack wrench = AllItems.WRENCH.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // A wrench click on the knuckle's top face moves TOP to CENTER. Only this first step of
        // the cycle is checked.
        player.gameMode.useItemOn(player, level, wrench, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(knuckle), Direction.UP, knuckle, false));
        assertEquals(CopycatPlacement.CENTER, level.getBlockState(knuckle).getValue(CopycatPlacement.PLACEMENT));

        // no support behind: it comes off
        level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
        // With flag 3 the neighbour update runs inside setBlock, so the knuckle is already gone
        // when the next line reads it, without a tick.
        assertTrue(level.getBlockState(knuckle).isAir());
    }
}
