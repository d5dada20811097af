/*
 * Grows a column of three smokestacks from one block: a click with the item on the bottom's top
 * face, then two clicks on its south face. Only the top block is not STACKED. A redstone block
 * east of the bottom gives the top a power of 15, while the bottom keeps 0. A dye used on the
 * middle block recolours every block in the column. After the top is broken, the new top, the
 * middle block, carries power 15. The test then sets the column and the redstone block back to
 * air.
 */
package com.rallarel.loconautics.content.smokestack;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class SmokestackBlockTest {
    /**
     * One level shared by all tests of the class.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    static void use(ItemStack stack, BlockPos pos, Direction face) {
        // The fake player stands 3 blocks south of the block's centre looking north, so the
        // block's south face is the one facing it.
        FakePlayer p = fakePlayerLookingNorth("fireman", pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        useOnFace(p, stack, pos, face);
    }

    static SmokestackBlockEntity post(BlockPos pos) {
        return (SmokestackBlockEntity) LEVEL.getBlockEntity(pos);
    }

    @Test
    void clicksGrowAColumnWhoseTopCarriesItsRedstoneAndDyeRecoloursIt() {
        BlockPos bottom = new BlockPos(1400, 64, 10);
        use(new ItemStack(LoconauticsRegistries.SMOKESTACK_ITEM.get()), bottom, Direction.UP);
        use(new ItemStack(LoconauticsRegistries.SMOKESTACK_ITEM.get()), bottom, Direction.SOUTH);
        use(new ItemStack(LoconauticsRegistries.SMOKESTACK_ITEM.get()), bottom, Direction.SOUTH);
        // Three clicks give smokestacks at bottom, bottom + 1 and bottom + 2.
        BlockPos top = bottom.above().above();
        assertTrue(LEVEL.getBlockState(top).getBlock() instanceof SmokestackBlock);
        assertTrue(LEVEL.getBlockState(bottom).getValue(SmokestackBlock.STACKED));
        assertFalse(LEVEL.getBlockState(top).getValue(SmokestackBlock.STACKED));

        // setBlockAndUpdate notifies the neighbours, so the column sees the new signal at once.
        LEVEL.setBlockAndUpdate(bottom.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // The signal enters beside the bottom but is held by the top.
        assertEquals(15, post(top).getPower());
        assertEquals(0, post(bottom).getPower());

        // A plain DyeItem stack is enough; the click lands on the middle block's south face.
        use(new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties())), bottom.above(), Direction.SOUTH);
        // The mask drops the alpha byte, because the stored colour is compared as RGB only.
        int blue = DyeColor.BLUE.getTextureDiffuseColor() & 0xFFFFFF;
        assertEquals(blue, post(bottom).getColor());
        assertEquals(blue, post(top).getColor());

        // Breaking the top hands the signal down to the new top.
        LEVEL.destroyBlock(top, false, null, 512);
        // With no ticks in between, the move happens during the destroy call itself.
        assertEquals(15, post(bottom.above()).getPower());
        // The box from bottom to the block east of the top covers the three smokestacks and the
        // redstone block beside the bottom.
        for (BlockPos pos : BlockPos.betweenClosed(bottom, top.relative(Direction.EAST)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
