/*
 * Places a hose winch on the ground with its shaft along x, puts a RunningEngine facing east
 * beside it and checks that after five ticks the winch's kinetic speed is nonzero. Both blocks are
 * set back to air at the end, so the shared level stays clear for other tests.
 */
package com.rallarel.loconautics.content.hose.winch;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.combustion.RunningEngine;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class HoseWinchDriveTest {

    @Test
    void anEngineBesideTheWinchTurnsItThroughItsShaft() {
        ServerLevel level = TestServer.level();
        BlockPos engine = new BlockPos(4840, 65, 0);
        // The winch is one block east of the engine, on the side the engine is placed facing.
        BlockPos winch = engine.relative(Direction.EAST);
        // Standing on the ground, with its shaft along x.
        level.setBlockAndUpdate(winch, LoconauticsRegistries.HOSE_WINCH.get().defaultBlockState()
                .setValue(DirectionalAxisKineticBlock.FACING, Direction.DOWN)
                .setValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE, true));
        RunningEngine.place(engine, Direction.EAST);
        // The speed is read only after five ticks of the shared server.
        TestServer.tick(5);

        // Any nonzero speed passes, so the direction of turning is not checked.
        assertNotEquals(0f, ((KineticBlockEntity) level.getBlockEntity(winch)).getSpeed());
        level.setBlockAndUpdate(engine, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(winch, Blocks.AIR.defaultBlockState());
    }
}
