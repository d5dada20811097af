package com.rallarel.loconautics.compat.railways;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.railwayteam.railways.RailwaysContent;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SubLevelData;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A lit Railways smokestack on a moving car puffs at its place in the world, not in the car's plot. */
class SmokeStackOnCarTest {
    @Test
    void aLitSmokestackOnAMovingCarSmokesAtTheCarsWorldPosition() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(9500, 120, 500);
        level.setBlock(pos, RailwaysContent.SMOKESTACK_BLOCK.defaultBlockState(), 3);
        ServerSubLevel car = SubLevelAssemblyUtil.assembleSingleBlock(level, pos, "smokestack");
        try {
            RigidBodyHandle.of(car).addLinearAndAngularVelocity(new Vector3d(4, 0, 0), new Vector3d());
            TestServer.tick(10);
            int before = level.recordedParticles().size();
            TestServer.tick(5);
            List<ServerLevel.RecordedParticle> puffs = level.recordedParticles();
            assertFalse(puffs.size() == before, "the lit stack puffed");

            ServerLevel.RecordedParticle puff = puffs.getLast();
            BlockPos plot = car.getPlot().getCenterBlock();
            Vector3d mouth = SubLevelData.worldOf(car, new Vector3d(plot.getX() + 0.5, plot.getY() + 1, plot.getZ() + 0.5));
            assertTrue(mouth.x > pos.getX() + 2, "the car moved on");
            assertTrue(new Vec3(puff.x(), puff.y(), puff.z()).distanceTo(new Vec3(mouth.x, mouth.y, mouth.z)) < 0.5,
                    "the smoke leaves the stack's mouth where the car is now");
        } finally {
            SubLevelContainer.getContainer(level).removeSubLevel(car, SubLevelRemovalReason.REMOVED);
        }
    }
}
