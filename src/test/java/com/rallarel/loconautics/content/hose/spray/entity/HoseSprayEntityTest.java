/*
 * Launches a water spray straight down onto dry farmland and checks three things: its moisture
 * rises to FarmBlock.MAX_MOISTURE, the spray dies, and it stops above the block. The farmland sits
 * at x 4700, away from other tests' blocks, and clear sets it back to air afterwards.
 */
package com.rallarel.loconautics.content.hose.spray.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HoseSprayEntityTest {
    private final ServerLevel level = TestServer.level();
    private final BlockPos farmland = new BlockPos(4700, 64, 0);

    @AfterEach
    void clear() {
        level.setBlock(farmland, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void waterSprayFallingOnDryFarmlandWetsItAndStops() {
        level.setBlock(farmland, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 0), 3);
        // Starts at the centre of the farmland's column, at y 68.5, about four blocks above it,
        // moving straight down.
        HoseSprayEntity spray = HoseSprayEntity.launch(level, new Vec3(4700.5, 68.5, 0.5), new Vec3(0, -1, 0),
                new FluidStack(Fluids.WATER, 10), 1.0f, null);
        // Ticks at most 40 times and stops as soon as the spray dies. A spray that never lands
        // makes the assertion fail instead of the loop running on.
        for (int i = 0; i < 40 && spray.isAlive(); i++) {
            TestServer.tick(1);
        }
        assertFalse(spray.isAlive());
        assertEquals(FarmBlock.MAX_MOISTURE, level.getBlockState(farmland).getValue(FarmBlock.MOISTURE));
        // The spray's last y stays above the farmland's block y, so it stopped at the surface
        // rather than passing into the block.
        assertTrue(spray.getY() > farmland.getY());
    }
}
