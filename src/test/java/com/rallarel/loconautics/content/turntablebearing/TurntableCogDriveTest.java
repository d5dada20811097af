/*
 * Builds a turntable drive the way a player would: a bearing facing north with stone in front, a
 * cogwheel used on its east face, and a running engine south of that cog. After five ticks, the
 * engine's rotation is expected to pass through the placed cog to the bearing's own cog. The
 * bearing then assembles and carries the stone. Removing the placed cog drops that inner cog's
 * speed to zero.
 */
package com.rallarel.loconautics.content.turntablebearing;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.combustion.RunningEngine;
import com.simibubi.create.AllBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** A turntable bearing driven as a player builds it: a cog placed against it and an engine turning that cog. */
class TurntableCogDriveTest {

    @Test
    void anEngineTurnsTheBearingsCogThroughAPlacedCogAndThePlateAssembles() {
        ServerLevel level = TestServer.level();
        BlockPos bearing = new BlockPos(2200, 64, 0);
        TrainFixtures.turntableBearing(level, bearing, Direction.NORTH);
        level.setBlockAndUpdate(bearing.relative(Direction.NORTH), Blocks.STONE.defaultBlockState());
        useOn(fakePlayer("builder"), AllBlocks.COGWHEEL.asStack(), bearing, Direction.EAST);
        BlockPos cog = bearing.relative(Direction.EAST);
        // Placed on the east face of a north-facing bearing, the cog takes axis Z, parallel to the
        // bearing's facing, so it can mesh with the bearing's cog.
        assertEquals(Direction.Axis.Z, level.getBlockState(cog).getValue(BlockStateProperties.AXIS));

        // An engine behind the cog drives it along its axis; the cog meshes with the bearing's own.
        BlockPos engine = cog.relative(Direction.SOUTH);
        RunningEngine.place(engine, Direction.NORTH);
        TestServer.tick(5);

        TurntableBearingBlockEntity be = (TurntableBearingBlockEntity) level.getBlockEntity(bearing);
        assertTrue(be.isAssembled());
        // The stone that sat north of the bearing is now north of the plate, so assembly kept the
        // layout around the plate.
        assertTrue(level.getBlockState(be.getPlatePos().relative(Direction.NORTH)).is(Blocks.STONE));
        // Taking the cog away stops the bearing's own.
        level.setBlockAndUpdate(cog, Blocks.AIR.defaultBlockState());
        // No tick is run: the inner cog's speed must drop as soon as the placed cog is gone.
        assertEquals(0f, be.getExtraKinetics().getSpeed());
        be.disassemble();
        for (BlockPos pos : new BlockPos[] {engine, cog, bearing.relative(Direction.NORTH), bearing})
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
