/*
 * Places a transmission with a fake player looking south and checks how its sides map to redstone.
 * The west side sets the power and so the target rpm, and the east side reverses. A panel value
 * overrides the speed for a limited lease, after which the side redstone takes over again.
 * Removing the speed signal drops the rpm to zero and clears POWERED after a tick.
 */
package com.rallarel.loconautics.content.transmission;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class TransmissionBlockTest {

    @Test
    void sideRedstoneSetsSpeedAndDirectionAndAPanelOverridesItForItsLease() {
        ServerLevel level = TestServer.level();
        FakePlayer player = fakePlayer("gearbox");
        // The block faces back toward its placer, so a player at yaw 0, looking south, gives NORTH
        // facing, which the assertion below confirms.
        player.moveTo(2090.5, 64, -3.5, 0, 0); // looking south: faces north, speed side west, direction side east
        BlockPos floor = new BlockPos(2090, 63, 0);
        BlockPos pos = floor.above();
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        useOnFace(player, new ItemStack(LoconauticsRegistries.TRANSMISSION_ITEM.get()), floor, Direction.UP);
        TransmissionBlockEntity gearbox = (TransmissionBlockEntity) level.getBlockEntity(pos);
        assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(TransmissionBlock.HORIZONTAL_FACING));

        level.setBlockAndUpdate(pos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(15, gearbox.getPower());
        // Full power 15 maps to 256 rpm, the top of the same scale the panel case below rounds up
        // on.
        assertEquals(256f, gearbox.getTargetRpm());
        assertFalse(gearbox.isReversed());
        TestServer.tick(1);
        // POWERED is only checked after a tick, so the block state lags the block entity's power
        // value.
        assertTrue(level.getBlockState(pos).getValue(TransmissionBlock.POWERED));

        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(gearbox.isReversed());

        // A panel lever at 3 of 15 holds the speed for 20 ticks: ceil(3 x 256 / 15) = 52 rpm.
        gearbox.driveSpeedFromPanel(3);
        assertEquals(52f, gearbox.getTargetRpm());
        // 21 ticks pass the 20-tick lease, after which the power read from the west redstone, 15,
        // is back.
        TestServer.tick(21);
        assertEquals(15, gearbox.getPower());

        // With the redstone gone the output stops and POWERED clears.
        level.setBlockAndUpdate(pos.relative(Direction.WEST), Blocks.AIR.defaultBlockState());
        TestServer.tick(1);
        assertEquals(0f, gearbox.getTargetRpm());
        assertFalse(level.getBlockState(pos).getValue(TransmissionBlock.POWERED));

        // Clears the east redstone, the gearbox and the floor; the west block was already set to
        // air.
        for (BlockPos p : new BlockPos[] {pos.relative(Direction.EAST), pos, floor}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
