/*
 * Checks BearingAxleValidity on a sub-level holding two Create small bogeys, both with axis X, and
 * three axles. Only the axle that sits beside a bogey and faces along that bogey's axis is valid.
 * One beside a bogey but facing across its axis gets WRONG_AXIS, and one with nothing beside it
 * gets NO_BOGEY. The test also checks that valid() lists only the valid axle, that resolve()
 * returns that same instance, and that the valid axle reports the bogey it drives.
 */
package com.rallarel.loconautics.content.bearingaxle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class BearingAxleValidityTest {

    @Test
    void onlyAnAxleBesideABogeyWhoseAxisItFacesDrives() {
        ServerLevel level = TestServer.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel sub = container.allocateNewSubLevel(new Pose3d());
        BlockPos c = sub.getPlot().getCenterBlock();
        try {
            // Positions are local to the plot; through the main level each lies at the plot centre
            // plus its offset, which is how the entities are fetched below.
            bogey(sub, new BlockPos(0, 0, 0));
            bogey(sub, new BlockPos(1, 0, 3));
            axle(sub, new BlockPos(-1, 0, 0), Direction.WEST);  // front east, onto the bogey's axis
            axle(sub, new BlockPos(0, 0, 3), Direction.NORTH);  // front south, across the bogey's axis
            axle(sub, new BlockPos(6, 0, 0), Direction.WEST);   // nothing beside it
            BearingAxleBlockEntity driver = (BearingAxleBlockEntity) level.getBlockEntity(c.offset(-1, 0, 0));
            BearingAxleBlockEntity across = (BearingAxleBlockEntity) level.getBlockEntity(c.offset(0, 0, 3));
            BearingAxleBlockEntity alone = (BearingAxleBlockEntity) level.getBlockEntity(c.offset(6, 0, 0));

            // List equality also proves that both failing axles are left out.
            assertEquals(List.of(driver), BearingAxleValidity.valid(sub));
            assertEquals(BearingAxleValidity.Status.VALID, driver.getValidity());
            // The driven bogey sits at the local origin, so its main-level position is the plot
            // centre itself.
            assertEquals(c, driver.driverBogeyPos());
            assertEquals(BearingAxleValidity.Status.WRONG_AXIS, across.getValidity());
            assertEquals(BearingAxleValidity.Status.NO_BOGEY, alone.getValidity());
            assertSame(driver, BearingAxleValidity.resolve(sub));
        } finally {
            container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }

    /**
     * Axis X runs along x, so only an axle whose front points east or west lines up with it.
     */
    private static void bogey(ServerSubLevel sub, BlockPos at) {
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(at, AllBlocks.SMALL_BOGEY.get().defaultBlockState()
                .setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
    }

    /**
     * Sets the facing directly, without the player-look placement that BearingAxleBlockTest uses.
     */
    private static void axle(ServerSubLevel sub, BlockPos at, Direction facing) {
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(at, LoconauticsRegistries.BEARING_AXLE.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing), 3);
    }
}
