/*
 * Sets up a creative turntable: a bearing facing up, a cogwheel used on its east side, and a
 * creative motor facing up under the cog. After two ticks the bearing must be assembled. A value
 * settings packet then sets the motor to 30 rpm, redstone on the west side starts the turn, and
 * the sub-level's pose is checked to have rotated a quarter. The finally block disassembles and
 * clears the blocks even when an assertion fails.
 */
package com.rallarel.loconautics.content.turntablebearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsPacket;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The usual turntable in creative: a bearing facing up, a cog beside it and a creative motor under the cog. */
class TurntableCreativeMotorTest {

    @Test
    void aCreativeMotorBelowDrivesTheBearingAtTheSpeedInItsValueBoxAndThePlateTurnsAQuarter() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(2230, 64, 0), cog = pos.relative(Direction.EAST), motor = cog.below(), power = pos.relative(Direction.WEST);
        TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, pos);
        FakePlayer player = ItemUseFixtures.fakePlayerLookingNorth("creative", pos.getX() + .5, pos.getY(), pos.getZ() + 2.5);
        ItemUseFixtures.useOn(player, AllBlocks.COGWHEEL.asStack(), pos, Direction.EAST);
        level.setBlockAndUpdate(motor, AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.UP));
        TestServer.tick(2);
        try {
            assertTrue(bearing.isAssembled());
            // The player sets 30 RPM in the motor's value box: the plate turns 9 degrees a tick.
            NetworkRegistry.deliver(true, new ValueSettingsPacket(motor, 0, 30, Direction.SOUTH, false, 0), player);
            // Math.abs compares only the magnitude, since the sign depends on which way the cogs
            // mesh.
            assertEquals(30f, Math.abs(bearing.getCogSpeed()));
            level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());
            // At 30 rpm, 30 × 360 / 1200 = 9 degrees a tick, so 90 degrees take 10 ticks; 12 ticks
            // leave two spare, and the angle must stop at 90.
            TestServer.tick(12);
            assertEquals(90.0, Math.abs(bearing.getTargetAngleDegrees()), 1e-3);
            // The pose turns the x unit vector onto ±z only after a quarter turn about the
            // vertical axis.
            Vector3d rail = SubLevelContainer.getContainer(level).getSubLevel(bearing.getSubLevelID()).logicalPose()
                    .transformNormal(new Vector3d(1, 0, 0));
            assertEquals(1.0, Math.abs(rail.z), 1e-6, "the plate turned a quarter");
        } finally {
            bearing.disassemble();
            for (BlockPos p : new BlockPos[] {power, motor, cog, pos.above(), pos})
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
