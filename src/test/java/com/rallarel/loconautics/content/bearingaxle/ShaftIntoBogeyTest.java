/*
 * Checks that rotation from a running engine travels east through a shaft, a small bogey fitted
 * with a shaft, and on into a transmission block beyond it. The test builds the row on the shared
 * test server level. It starts the engine only after everything else is in place, ticks the
 * server, and then reads the transmission's kinetic speed. The far x coordinate keeps this build
 * away from other tests' blocks.
 */
package com.rallarel.loconautics.content.bearingaxle;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.combustion.RunningEngine;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class ShaftIntoBogeyTest {

    @Test
    void anEnginesShaftTurnsAShaftedBogeyAndTheGearboxBeyondIt() {
        ServerLevel level = TestServer.level();
        BlockPos engine = new BlockPos(7010, 64, 6);
        BlockPos shaft = engine.relative(Direction.EAST);
        BlockPos bogey = shaft.relative(Direction.EAST);
        BlockPos gearbox = bogey.relative(Direction.EAST);
        level.setBlockAndUpdate(shaft, AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        // The bogey's axis is set to X to line up with the shaft west of it and the transmission
        // east of it.
        level.setBlockAndUpdate(bogey, AllBlocks.SMALL_BOGEY.get().defaultBlockState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X));
        // Using a shaft item on the bogey's top face is what makes it a shafted bogey, which the
        // final speed check depends on.
        useOn(fakePlayer("fitter"), new ItemStack(AllBlocks.SHAFT.asItem()), bogey, Direction.UP);
        level.setBlockAndUpdate(gearbox, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.EAST));
        RunningEngine.place(engine, Direction.EAST);
        // Five ticks pass before the transmission's speed is expected to be non-zero.
        TestServer.tick(5);

        assertNotEquals(0f, ((KineticBlockEntity) level.getBlockEntity(gearbox)).getSpeed());
        // The level is shared by every test, so all four positions are set back to air afterwards.
        for (BlockPos pos : new BlockPos[] {engine, shaft, bogey, gearbox})
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
