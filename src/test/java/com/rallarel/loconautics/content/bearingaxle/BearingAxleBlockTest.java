package com.rallarel.loconautics.content.bearingaxle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class BearingAxleBlockTest {

    @Test
    void sideRedstoneSteersTheBlockAboveGearsAndEmptyHandsOpenTheMenu() {
        ServerLevel level = TestServer.level();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "axle"));
        player.moveTo(2070.5, 64, -3.5, 0, 0); // looking south: the axle faces north, front south
        BlockPos floor = new BlockPos(2070, 63, 0);
        BlockPos pos = floor.above();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(LoconauticsRegistries.BEARING_AXLE_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(2070.5, 64, 0.5), Direction.UP, floor, false));
        assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(BearingAxleBlock.HORIZONTAL_FACING));
        BearingAxleBlockEntity axle = (BearingAxleBlockEntity) level.getBlockEntity(pos);

        // West is the plus face here: power there steers right, power on both sides cancels.
        level.setBlockAndUpdate(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(1, axle.getSteerInput());
        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(0, axle.getSteerInput());
        level.setBlockAndUpdate(pos.relative(Direction.WEST), Blocks.AIR.defaultBlockState());
        assertEquals(-1, axle.getSteerInput());

        // Power above selects the gear, unless a controller sits there.
        level.setBlockAndUpdate(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(15, axle.gear());
        level.setBlockAndUpdate(pos.above(), AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState());
        assertEquals(0, axle.gear());

        // Both hands empty: the left/right frequency menu opens.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        assertTrue(player.containerMenu instanceof BearingAxleMenu menu && menu.contentHolder == axle,
                String.valueOf(player.containerMenu));

        for (BlockPos p : new BlockPos[] {pos.above(), pos.relative(Direction.EAST), pos, floor}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
