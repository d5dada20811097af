/*
 * Covers the turntable bearing's life: a spun cog assembles the blocks above it into a sub-level,
 * with a plate at the bearing's spot in the plot. Breaking that plate disassembles the sub-level
 * and puts the blocks back in the world. The second test sends configure packets as players would
 * and checks that only a sender within reach changes the instruction list. It then runs the list
 * on a rising redstone edge, tracing the target angle tick by tick until END resets the current
 * instruction to -1.
 */
package com.rallarel.loconautics.content.turntablebearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class TurntableBearingBlockEntityTest {

    @Test
    void spinningCogAssemblesThePlateAndBreakingThePlateLetsItGo() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(2100, 64, 0);
        TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, pos);
        // The stone at pos.above() that the later checks expect comes with the fixture; the coal
        // makes the carried column two blocks tall.
        level.setBlockAndUpdate(pos.above(2), Blocks.COAL_BLOCK.defaultBlockState());

        // Create's network starts the extra cog: the bearing assembles on its next tick.
        TrainFixtures.spinCog(bearing);
        assertTrue(level.getBlockState(pos).getValue(TurntableBearingBlock.ASSEMBLED));
        // The block directly above is air once assembled, showing the column moved into the
        // sub-level rather than being copied.
        assertTrue(level.getBlockState(pos.above()).isAir());
        assertNotNull(SubLevelContainer.getContainer(level).getSubLevel(bearing.getSubLevelID()));
        // The plate takes the bearing's spot in the plot; the turned blocks stay above it.
        BlockPos plate = bearing.getPlatePos();
        assertTrue(level.getBlockState(plate).is(LoconauticsRegistries.TURNTABLE_PLATE.get()));
        assertTrue(level.getBlockState(plate.above()).is(Blocks.STONE));
        assertTrue(level.getBlockState(plate.above(2)).is(Blocks.COAL_BLOCK));

        // Breaking the plate makes the bearing put the rest back into the world.
        level.setBlockAndUpdate(plate, Blocks.AIR.defaultBlockState());
        // The bearing notices the missing plate on its tick, so one tick is needed before the
        // checks below.
        TestServer.tick(1);
        assertFalse(level.getBlockState(pos).getValue(TurntableBearingBlock.ASSEMBLED));
        assertNull(bearing.getSubLevelID());
        assertTrue(level.getBlockState(pos.above()).is(Blocks.STONE));
        assertTrue(level.getBlockState(pos.above(2)).is(Blocks.COAL_BLOCK));
        assertEquals(Direction.UP, level.getBlockState(pos).getValue(DirectionalKineticBlock.FACING));

        // Clears the column and the bearing so nothing is left in the shared level.
        for (BlockPos p : new BlockPos[] {pos.above(2), pos.above(), pos}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void configuredSequenceTurnsThePlateOnARisingRedstoneEdge() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(2104, 64, 0);
        TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, pos);
        TrainFixtures.spinCog(bearing);
        assertTrue(bearing.isAssembled());

        // The screen's list reaches the bearing: turn 90 degrees forward, then stop. A player out
        // of reach is ignored.
        List<TurntableInstruction> turn = List.of(
                new TurntableInstruction(TurntableInstructionType.TURN_ANGLE, TurntableSpeedModifier.FORWARD, 90),
                new TurntableInstruction(TurntableInstructionType.END));
        // The far player stands at z 20.5, about 20 blocks from the bearing. Its DELAY list must
        // not replace the bearing's instructions, which the check on the first type below shows.
        FakePlayer far = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "far"));
        far.moveTo(2104.5, 64, 20.5, 0, 0);
        NetworkRegistry.deliver(true, new TurntableConfigurePacket(pos, List.of(
                new TurntableInstruction(TurntableInstructionType.DELAY, TurntableSpeedModifier.FORWARD, 5))), far);
        FakePlayer near = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "operator"));
        near.moveTo(2104.5, 64, 3.5, 0, 0);
        NetworkRegistry.deliver(true, new TurntableConfigurePacket(pos, turn), near);
        assertEquals(TurntableInstructionType.TURN_ANGLE, bearing.getInstructions().get(0).type);
        // -1 means no instruction is running: configuring alone does not start the sequence, only
        // redstone does.
        assertEquals(-1, bearing.getCurrentInstruction());

        // A rising redstone edge starts it; 16 rpm is 4.8 degrees a tick, so 90 degrees take 19 ticks.
        level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Index 0 right after the block is set, so the rising edge is handled on the neighbour
        // update, not on a later tick.
        assertEquals(0, bearing.getCurrentInstruction());
        TestServer.tick(10);
        // 10 ticks at 4.8 degrees each give 10 × 4.8 = 48 degrees.
        assertEquals(48.0, bearing.getTargetAngleDegrees(), 1e-3);
        // 15 more ticks, 25 in all, pass the 19 needed (90 / 4.8 = 18.75, rounded up). The angle
        // must end at exactly 90, so the last step stops there rather than reaching 19 × 4.8 =
        // 91.2.
        TestServer.tick(15);
        assertEquals(90.0, bearing.getTargetAngleDegrees(), 1e-3);
        // Reaching END puts the index back at -1.
        assertEquals(-1, bearing.getCurrentInstruction());

        // Disassembles first, so the carried block is back in the world before the area is
        // cleared.
        bearing.disassemble();
        for (BlockPos p : new BlockPos[] {pos.relative(Direction.EAST), pos.above(), pos}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
