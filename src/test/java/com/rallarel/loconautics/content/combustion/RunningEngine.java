/*
 * Gives machine tests one static helper that places a red small engine, faced as asked, and fills
 * its tank with cerisene.
 */
package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** For the tests of machines an engine turns: a small engine set down with fuel in its tank. */
public final class RunningEngine {
    private RunningEngine() {
    }

    /** Sets a red engine at pos with its shaft toward facing and fills its tank with cerisene. */
    public static void place(BlockPos pos, Direction facing) {
        // The block entity exists only after the state is set, so the cast and the fill must come
        // after this call. EXECUTE makes the 1000 mB really go into the tank.
        TestServer.level().setBlockAndUpdate(pos, SmallEngineBlocks.ENGINES.get(DyeColor.RED).get().defaultBlockState()
                .setValue(SmallEngineBlock.HORIZONTAL_FACING, facing));
        ((SmallEngineBlockEntity) TestServer.level().getBlockEntity(pos)).getTank()
                .fill(new FluidStack(CeriseneBlocks.CERISENE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
    }
}
