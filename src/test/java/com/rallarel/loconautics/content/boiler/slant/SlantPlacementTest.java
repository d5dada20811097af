/*
 * Covers smokestacks placed by right-clicking near a boiler body's upper edge. They lean off the
 * body, and a further click on a leaning stack grows the column along the lean to the cell given
 * by SmokestackBlock.stepUp. A player without build permission gets neither. Each test uses its
 * own x position and clears the area before and after itself.
 */
package com.rallarel.loconautics.content.boiler.slant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.smokestack.SmokestackBlock;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SlantPlacementTest {
    private static final ServerLevel LEVEL = TestServer.level();

    /**
     * Puts the stack in the main hand, posts a right-click event at the given hit, and returns
     * true when a handler cancelled it. The tests read true as the slant placement having taken
     * the click; false means normal handling would go on, but posting the event alone runs no item
     * use.
     */
    static boolean click(FakePlayer p, ItemStack stack, BlockPos pos, Vec3 at, Direction face) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(at, face, pos, false))).isCanceled();
    }

    @Test
    void aSmokestackClickedOnABodysUpperEdgeLeansOffItAndItsColumnGrowsAlongTheLean() {
        BlockPos body = new BlockPos(1170, 64, 80);
        // The cleared box spans three blocks each way along x, one along z, and four above the
        // body.
        for (BlockPos pos : BlockPos.betweenClosed(body.offset(-3, 0, -1), body.offset(3, 4, 1)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        FakePlayer p = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "smith"));
        // Facing north along the body's Z run, as in the safety valve test.
        p.moveTo(body.getX() + 0.5, body.getY(), body.getZ() + 3.5, 180f, 0f); // looking north: the body runs along Z
        ItemStack bodyItem = new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, BoilerBlocks.BODY_TAB_COLOR).asItem());
        p.setItemInHand(InteractionHand.MAIN_HAND, bodyItem);
        p.gameMode.useItemOn(p, LEVEL, bodyItem, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(body), Direction.UP, body, false));

        ItemStack stacks = new ItemStack(LoconauticsRegistries.SMOKESTACK_ITEM.get(), 8);
        // The middle of the top face is no edge: normal placement goes on.
        assertFalse(click(p, stacks, body, Vec3.atLowerCornerOf(body).add(0.5, 1.0, 0.5), Direction.UP));
        // The east upper edge: the stack leans east, one up and one east.
        assertTrue(click(p, stacks, body, Vec3.atLowerCornerOf(body).add(0.98, 0.98, 0.5), Direction.UP));
        // An east lean places the stack one block east and one up from the body.
        BlockPos at = body.relative(Direction.EAST).above();
        BlockState leaning = LEVEL.getBlockState(at);
        assertTrue(leaning.getBlock() instanceof SmokestackBlock);
        assertEquals(SlantSide.of(Direction.EAST), leaning.getValue(SlantSide.SLANT));
        // A leaning stack is placed with RAISED set.
        assertTrue(leaning.getValue(SmokestackBlock.RAISED));
        // Eight go to one placed stack, giving 7; the earlier centre click only posted an event
        // and used nothing.
        assertEquals(7, stacks.getCount());

        // Clicking the top centre of the leaning stack must be taken by the handler and extend the
        // column.
        assertTrue(click(p, stacks, at, Vec3.atCenterOf(at), Direction.UP));
        // SmokestackBlock.stepUp gives the next cell of the column along the east lean.
        BlockState next = LEVEL.getBlockState(SmokestackBlock.stepUp(at, Direction.EAST));
        // The new piece keeps the same east slant as the stack it grew from.
        assertEquals(SlantSide.of(Direction.EAST), next.getValue(SlantSide.SLANT));
        // The wider box also covers the column's second piece.
        for (BlockPos pos : BlockPos.betweenClosed(body.offset(-3, 0, -1), body.offset(3, 4, 1)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    @Test
    void aPlayerWhoMayNotBuildNeitherLeansAStackOffABodysEdgeNorGrowsAColumn() {
        // A separate x position keeps this test's blocks apart from the first test's.
        BlockPos body = new BlockPos(1180, 64, 80);
        for (BlockPos pos : BlockPos.betweenClosed(body.offset(-3, 0, -1), body.offset(3, 4, 1)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        FakePlayer p = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "visitor"));
        p.moveTo(body.getX() + 0.5, body.getY(), body.getZ() + 3.5, 180f, 0f);
        ItemStack bodyItem = new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, BoilerBlocks.BODY_TAB_COLOR).asItem());
        p.setItemInHand(InteractionHand.MAIN_HAND, bodyItem);
        p.gameMode.useItemOn(p, LEVEL, bodyItem, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(body), Direction.UP, body, false));

        ItemStack stacks = new ItemStack(LoconauticsRegistries.SMOKESTACK_ITEM.get(), 8);
        // Building is still allowed here, so this click makes the leaning stack at leaning and
        // spends one stack.
        click(p, stacks, body, Vec3.atLowerCornerOf(body).add(0.98, 0.98, 0.5), Direction.UP);
        BlockPos leaning = body.relative(Direction.EAST).above();

        // As in adventure mode: the player may use blocks but not build, so neither edge nor column takes a stack.
        p.getAbilities().mayBuild = false;
        // A hit at 0.02 across lies on the west upper edge, which would lean a stack one block
        // west and one up.
        click(p, stacks, body, Vec3.atLowerCornerOf(body).add(0.02, 0.98, 0.5), Direction.UP);
        // Nothing appears in the cell a west lean would use.
        assertTrue(LEVEL.getBlockState(body.relative(Direction.WEST).above()).isAir());
        click(p, stacks, leaning, Vec3.atCenterOf(leaning), Direction.UP);
        // The column does not grow either.
        assertTrue(LEVEL.getBlockState(SmokestackBlock.stepUp(leaning, Direction.EAST)).isAir());
        // The count stays at 7: only the first, permitted click used a stack.
        assertEquals(7, stacks.getCount());
        for (BlockPos pos : BlockPos.betweenClosed(body.offset(-3, 0, -1), body.offset(3, 4, 1)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
