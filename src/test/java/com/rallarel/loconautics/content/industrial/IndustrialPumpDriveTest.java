/*
 * Builds an engine, a cog, and a pump with an industrial tank on each side, then puts 1000 water
 * in the west tank. Once the engine is running, the east tank should hold some water after ten
 * ticks. The layout is: engine at x 1560, cog one block east of it, pump one block south of the
 * cog facing west, tanks directly west and east of the pump. Every block is set back to air at the
 * end.
 */
package com.rallarel.loconautics.content.industrial;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.combustion.RunningEngine;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

/** The industrial pump turned as Create's pump is: by a cog meshing with it. */
class IndustrialPumpDriveTest {

    @Test
    void anEngineTurnsThePumpThroughACogAndThePumpMovesWaterFromTankToTank() {
        ServerLevel level = TestServer.level();
        BlockPos engine = new BlockPos(1560, 64, 10);
        BlockPos cog = engine.relative(Direction.EAST);
        BlockPos pump = cog.relative(Direction.SOUTH);
        // The cog turns the pump backwards, so the pump facing west pushes east.
        level.setBlockAndUpdate(cog, AllBlocks.COGWHEEL.getDefaultState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        level.setBlockAndUpdate(pump, IndustrialBlocks.PUMP.get().defaultBlockState().setValue(PumpBlock.FACING, Direction.WEST));
        level.setBlockAndUpdate(pump.relative(Direction.WEST), IndustrialBlocks.TANK.get().defaultBlockState());
        level.setBlockAndUpdate(pump.relative(Direction.EAST), IndustrialBlocks.TANK.get().defaultBlockState());
        // The west tank is filled only after two ticks, the same wait the other tank tests use
        // after placing blocks.
        TestServer.tick(2);
        // A null side asks for the tank's handler without choosing a face.
        level.getCapability(Capabilities.FluidHandler.BLOCK, pump.relative(Direction.WEST), null)
                .fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);

        // The engine faces east, toward the cog.
        RunningEngine.place(engine, Direction.EAST);
        TestServer.tick(10);

        IFluidHandler target = level.getCapability(Capabilities.FluidHandler.BLOCK, pump.relative(Direction.EAST), null);
        // Any amount above zero passes, so the pump's rate is not checked.
        assertTrue(target.getFluidInTank(0).getAmount() > 0);
        for (BlockPos pos : new BlockPos[] {engine, cog, pump, pump.relative(Direction.WEST), pump.relative(Direction.EAST)})
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
