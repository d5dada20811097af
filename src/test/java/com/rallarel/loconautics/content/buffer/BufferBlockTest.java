/*
 * Checks that a buffer exists for every dye colour and that a placed red buffer faces away from
 * the wall it was clicked onto. The wrench cycles its size, a held block becomes its copycat
 * material, a dye swaps in the block of that colour while keeping size, facing and material, and a
 * sneak-wrench returns the material to the player. The two helpers at the bottom aim every
 * interaction at the buffer's centre through its south face.
 */
package com.rallarel.loconautics.content.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class BufferBlockTest {

    @Test
    void placedBufferTakesDyeMaterialAndWrench() {
        ServerLevel level = TestServer.level();
        BlockPos wall = new BlockPos(2000, 64, 0);
        BlockPos pos = wall.relative(Direction.SOUTH);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "buffer"));
        // Standing at z 3.5 with yaw 180, the player looks north toward the wall.
        player.moveTo(2000.5, 64, 3.5, 180, 0);

        // Every colour is registered with its item, all on one block entity type.
        for (DyeColor color : DyeColor.values()) {
            // The registry id is the dye's serialized name followed by "_buffer" in the
            // loconautics namespace, such as red_buffer.
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("loconautics", color.getSerializedName() + "_buffer")), color.toString());
        }
        ItemStack item = new ItemStack(BufferBlocks.BUFFER_ITEMS.get(DyeColor.RED).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Clicking the wall's south face puts the buffer in the cell just south of it, at pos.
        player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(wall), Direction.SOUTH, wall, false));
        BlockState placed = level.getBlockState(pos);
        assertTrue(placed.getBlock() instanceof BufferBlock, placed.toString());
        assertEquals(Direction.SOUTH, placed.getValue(BufferBlock.FACING));
        assertTrue(level.getBlockEntity(pos) instanceof BufferBlockEntity);

        // The wrench cycles the reach, wrapping back to HALF.
        for (BufferSize expected : new BufferSize[] {BufferSize.FULL, BufferSize.ONE_AND_HALF}) {
            BlockState state = level.getBlockState(pos);
            ((BufferBlock) state.getBlock()).onWrenched(state, new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
            // After these two steps the size is ONE_AND_HALF, which the dye step below must keep.
            assertEquals(expected, level.getBlockState(pos).getValue(BufferSize.SIZE));
        }

        // Coal block becomes the copycat material; a dye repaints but keeps size, facing and material.
        use(level, player, pos, new ItemStack(Items.COAL_BLOCK));
        assertTrue(CopycatBlockLogic.materialAt(level, pos).is(Blocks.COAL_BLOCK));
        // The blue dye here is a new DyeItem instance built on the spot, not the registered blue
        // dye item.
        use(level, player, pos, new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties())));
        BlockState blue = level.getBlockState(pos);
        // Repainting replaces the block with the blue buffer block rather than changing a
        // property.
        assertEquals(BufferBlocks.BUFFERS.get(DyeColor.BLUE).get(), blue.getBlock());
        assertEquals(BufferSize.ONE_AND_HALF, blue.getValue(BufferSize.SIZE));
        assertEquals(Direction.SOUTH, blue.getValue(BufferBlock.FACING));
        assertTrue(CopycatBlockLogic.materialAt(level, pos).is(Blocks.COAL_BLOCK));

        // Sneak-wrench gives the coal block back and leaves the buffer standing.
        player.getInventory().clearContent();
        ((BufferBlock) blue.getBlock()).onSneakWrenched(blue, new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
        assertTrue(level.getBlockState(pos).getBlock() instanceof BufferBlock);
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(Items.COAL_BLOCK)));
        // The coal block is no longer the buffer's copycat material.
        assertTrue(!CopycatBlockLogic.materialAt(level, pos).is(Blocks.COAL_BLOCK));

        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
    }

    /**
     * Builds a hit at the centre of pos on its south face; every wrench and item use in this class
     * goes through it.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false);
    }

    /**
     * Puts the stack in the main hand and uses it on pos through the regular item use path, so the
     * block's own use handling decides the outcome.
     */
    private static void use(ServerLevel level, FakePlayer player, BlockPos pos, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, hit(pos));
    }
}
