package com.rallarel.loconautics.common.turntable;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.simibubi.create.AllBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A signal bound to two turntables stays red while one of them is busy, however long the other has stood idle. */
class TurntableSignalHoldTest {
    // Placed so that the idle bearing ticks after the busy one.
    private static final BlockPos IDLE = new BlockPos(9584, 100, 680), BUSY = new BlockPos(9580, 100, 680);
    private static final BlockPos SIGNAL = new BlockPos(9582, 100, 684);

    @Test
    void aSharedSignalStaysRedWhileTheOtherTurntableIsBusy() {
        ServerLevel level = TestServer.level();
        TurntableBearingBlockEntity idle = TrainFixtures.turntable(level, IDLE);
        TrainFixtures.spinCog(idle);
        UUID plate = idle.getSubLevelID();
        assertNotNull(plate, "the idle turntable has its plate");
        // Without a plate the second bearing counts as busy.
        TurntableBearingBlockEntity busy = TrainFixtures.turntableBearing(level, BUSY, Direction.UP);
        level.setBlockAndUpdate(SIGNAL, AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        try {
            idle.bindSignal(SIGNAL);
            busy.bindSignal(SIGNAL);
            // Past the idle one's cooldown, the busy one still holds the signal red.
            TestServer.tick(25);
            for (int i = 0; i < 5; i++) {
                TestServer.tick(1);
                assertTrue(TurntableSignals.forcedRed(level, SIGNAL), "red after tick " + i);
            }
        } finally {
            idle.disassemble();
            TurntableRegistry.forgetPlate(plate);
            for (BlockPos p : new BlockPos[] {SIGNAL, IDLE.above(), IDLE, BUSY})
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
