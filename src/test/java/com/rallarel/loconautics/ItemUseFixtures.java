/*
 * Test helpers that make a FakePlayer use items on blocks of TestServer's overworld, and clear
 * block regions afterwards. Every use first puts the stack into the main hand, so the player's
 * hand matches the stack passed to useItemOn, and then builds a BlockHitResult. useOn aims at the
 * block's centre whatever the face, while useOnFace aims at the centre of the chosen face and
 * returns the interaction result. The placement helpers first set a stone block, so the item has a
 * solid block to be used against.
 */
package com.rallarel.loconautics;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** A fake player using items on blocks of the test world, as a right-click on a block face does, and clearing them after. */
public final class ItemUseFixtures {
    private ItemUseFixtures() {
    }

    /** A fake player of the given name in the test world. */
    public static FakePlayer fakePlayer(String name) {
        // Each call gets a new random UUID, so two players with the same name are still distinct
        // profiles.
        return new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), name));
    }

    /** Puts the stack in the player's main hand and uses it on the given face of the block at pos, aimed at the block's centre. */
    public static void useOn(FakePlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The false flag marks the hit as not inside the block. The interaction result is dropped
        // here; useOnFace is the variant that returns it.
        player.gameMode.useItemOn(player, TestServer.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** Puts the stack in the player's main hand and uses it on the top of the block at pos, aimed at the block's centre. */
    public static void useOn(FakePlayer player, ItemStack stack, BlockPos pos) {
        useOn(player, stack, pos, Direction.UP);
    }

    /** A fake player of the given name standing at (x, y, z), looking north. */
    public static FakePlayer fakePlayerLookingNorth(String name, double x, double y, double z) {
        FakePlayer player = fakePlayer(name);
        // In Minecraft's yaw convention 180 faces north; pitch 0 looks level.
        player.moveTo(x, y, z, 180f, 0f);
        return player;
    }

    /** A hit on the centre of the given face of the block at pos. */
    public static BlockHitResult faceHit(BlockPos pos, Direction face) {
        // The hit moves half a block from the centre along the face's normal. For example, face
        // EAST of (2, 64, 0) moves the hit from (2.5, 64.5, 0.5) to (3.0, 64.5, 0.5).
        return new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5),
                face, pos, false);
    }

    /** Puts the stack in the player's main hand and uses it on the centre of the given face of the block at pos. */
    public static InteractionResult useOnFace(FakePlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(player, TestServer.level(), stack, InteractionHand.MAIN_HAND, faceHit(pos, face));
    }

    /** Sets every block between the two corners (both included) to air. */
    public static void clearBlocks(BlockPos from, BlockPos to) {
        // The range includes both corners whichever order they are given in, and setBlockAndUpdate
        // notifies the neighbours of every cleared block.
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) TestServer.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Clears a row of columns: sets the blocks of the first column (all at one x) to air in the
     * order given, then the same blocks of each column east of it up to x1 (excluded); then ticks
     * once so the removals settle.
     */
    public static void clearRow(int x1, BlockPos... firstColumn) {
        // The loop starts at the first position's x, so when that x is already x1 or more nothing
        // is cleared. An empty varargs array throws at firstColumn[0]. Flag 3 both updates
        // neighbours and sends the change to clients.
        for (int x = firstColumn[0].getX(); x < x1; x++)
            for (BlockPos pos : firstColumn) TestServer.level().setBlock(new BlockPos(x, pos.getY(), pos.getZ()), Blocks.AIR.defaultBlockState(), 3);
        TestServer.tick(1);
    }

    /**
     * The player uses a white postbox item on the station at station, then places it on a stone
     * block set at stone, as a station's postbox is set up; returns where the postbox stands.
     */
    public static BlockPos placePostboxFor(FakePlayer player, BlockPos station, BlockPos stone) {
        ItemStack postbox = AllBlocks.PACKAGE_POSTBOXES.get(DyeColor.WHITE).asStack();
        // The first use targets the station block itself; the second targets the top face of the
        // new stone, with the same stack.
        useOn(player, postbox, station);
        TestServer.level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        useOn(player, postbox, stone);
        // The returned position is the block above the stone, where a use on its UP face places.
        return stone.above();
    }

    /** Sets a stone block at stone and places the item against its given face; returns where the placed block stands. */
    public static BlockPos placeOnStone(FakePlayer player, Item item, BlockPos stone, Direction face) {
        TestServer.level().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        useOn(player, new ItemStack(item), stone, face);
        // relative(face) is the neighbour on that face, where a block used against it is placed.
        // For example, stone at (0, 64, 0) with SOUTH gives (0, 64, 1).
        return stone.relative(face);
    }
}
