package com.rallarel.loconautics.content.smokestack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class SmokestackBlockTest {
    private static final ServerLevel LEVEL = TestServer.level();

    static void use(ItemStack stack, BlockPos pos, Direction face) {
        FakePlayer p = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "fireman"));
        p.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, 180f, 0f);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.gameMode.useItemOn(p, LEVEL, stack, InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false));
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
        BlockPos top = bottom.above().above();
        assertTrue(LEVEL.getBlockState(top).getBlock() instanceof SmokestackBlock);
        assertTrue(LEVEL.getBlockState(bottom).getValue(SmokestackBlock.STACKED));
        assertFalse(LEVEL.getBlockState(top).getValue(SmokestackBlock.STACKED));

        LEVEL.setBlockAndUpdate(bottom.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(15, post(top).getPower());
        assertEquals(0, post(bottom).getPower());

        use(new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties())), bottom.above(), Direction.SOUTH);
        int blue = DyeColor.BLUE.getTextureDiffuseColor() & 0xFFFFFF;
        assertEquals(blue, post(bottom).getColor());
        assertEquals(blue, post(top).getColor());

        // Breaking the top hands the signal down to the new top.
        LEVEL.destroyBlock(top, false, null, 512);
        assertEquals(15, post(bottom.above()).getPower());
        for (BlockPos pos : BlockPos.betweenClosed(bottom, top.relative(Direction.EAST)))
            LEVEL.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
