/*
 * Places an open fluid hatch facing down and a hose nozzle five blocks south of it, then lifts the
 * nozzle into a sub-level of its own. The hatch must seat the nozzle only once the nozzle's grab
 * centre is moved onto the hatch's dock point. Docking is always read after a few server ticks,
 * never straight after a move. A redstone block under the hatch then powers it, and both ends must
 * report undocked. The sub-level and the placed blocks are removed in the finally block, even on
 * failure.
 */
package com.rallarel.loconautics.common.dock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.hatch.FluidHatchBlock;
import com.rallarel.loconautics.content.hatch.FluidHatchBlockEntity;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** An open fluid hatch seats a loose hose nozzle that reaches its dock point, and lets it go when powered. */
class DockPollingTest {
    private static final BlockPos HATCH = new BlockPos(9400, 100, 500);
    /**
     * The test expects this five-block offset along z to leave the nozzle unseated.
     */
    private static final BlockPos NOZZLE = new BlockPos(9400, 100, 505);

    @Test
    void anOpenHatchSeatsANozzleAtItsDockPointAndRedstoneLetsItGo() {
        ServerLevel level = TestServer.level();
        level.setBlock(HATCH, LoconauticsRegistries.FLUID_HATCH.get().defaultBlockState()
                .setValue(FluidHatchBlock.FACING, Direction.DOWN).setValue(FluidHatchBlock.OPEN, true), 3);
        level.setBlock(NOZZLE, LoconauticsRegistries.HOSE_NOZZLE.get().defaultBlockState(), 3);
        FluidHatchBlockEntity hatch = (FluidHatchBlockEntity) level.getBlockEntity(HATCH);
        // Assembles only the nozzle block, with a one-block bounding box. Afterwards its block
        // entity lives at the plot's centre block rather than at NOZZLE, which is why it is looked
        // up there.
        ServerSubLevel body = SubLevelAssemblyUtil.assemble(level, NOZZLE, Set.of(NOZZLE),
                new BoundingBox3i(NOZZLE.getX(), NOZZLE.getY(), NOZZLE.getZ(), NOZZLE.getX(), NOZZLE.getY(), NOZZLE.getZ()));
        HoseNozzleBlockEntity nozzle = (HoseNozzleBlockEntity) level.getBlockEntity(body.getPlot().getCenterBlock());
        assertNotNull(nozzle);
        try {
            TestServer.tick(2);
            assertFalse(hatch.isDocked(), "a nozzle five blocks off is not seated");

            // Carry the nozzle's centre onto the hatch's dock point.
            Vec3 dock = hatch.getDockPoint();
            // The grab centre is in the sub-level's local coordinates, and worldOf maps it into
            // world space so it can be compared with the dock point.
            Vector3d centre = SubLevelData.worldOf(body, nozzle.getGrabCenter());
            // Shifting the body's position by dock minus centre lands the centre exactly on the
            // dock point. For example, a centre at z 505.5 and a dock point at z 500.5 move the
            // body by -5 in z.
            Vector3d to = SubLevelData.position(body).add(dock.x - centre.x, dock.y - centre.y, dock.z - centre.z);
            // A copy of the current orientation is passed, so the teleport only translates the
            // body and does not rotate it.
            SubLevelContainer.getContainer(level).physicsSystem().getPipeline().teleport(body, to, new Quaterniond(body.logicalPose().orientation()));
            TestServer.tick(2);
            assertTrue(hatch.isDocked(), "the hatch seats the nozzle at its dock point");
            assertTrue(nozzle.isDocked());

            // The hatch faces down, so the block below sits directly against it. Placing a
            // redstone block there powers the hatch.
            level.setBlock(HATCH.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            TestServer.tick(3);
            assertFalse(nozzle.isDocked(), "a powered hatch sends the nozzle off");
            assertFalse(hatch.isDocked());
        } finally {
            // The sub-level goes first, then the redstone block, then the hatch.
            SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
            level.setBlock(HATCH.below(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(HATCH, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
