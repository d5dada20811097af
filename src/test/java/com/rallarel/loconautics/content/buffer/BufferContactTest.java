/*
 * Builds small physics bodies as Sable sub-levels, each holding a stone block with a full-reach
 * buffer in front of it. The bodies are placed so one buffer overlaps another or a stone wall in
 * the main level, and the server is ticked. BufferContactManager must then record the pairing in
 * both directions, and the contact must set velocities that push the bodies apart. The bodies are
 * removed in finally blocks so a failed assertion does not leave them in the level.
 */
package com.rallarel.loconautics.content.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class BufferContactTest {

    @Test
    void facingBuffersOnTwoBodiesPairAndSpringThemApart() {
        ServerLevel level = TestServer.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A's buffer points east with its full reach ending at x 2131; B's points west and its tip
        // sits 0.2 blocks inside A's.
        ServerSubLevel a = car(container, Direction.EAST, 2130.0);
        ServerSubLevel b = car(container, Direction.WEST, 2130.8);
        try {
            // Three ticks give the contact time to be found and acted on before velocities are
            // read.
            TestServer.tick(3);
            assertTrue(BufferContactManager.engaged(a.getUniqueId(), b.getUniqueId()));
            // The pairing is checked in both argument orders, so engaged does not depend on which
            // body is given first.
            assertTrue(BufferContactManager.engaged(b.getUniqueId(), a.getUniqueId()));
            // A's buffer block entity is read at the plot's centre block through the main level.
            BufferBlockEntity buffer = (BufferBlockEntity) level.getBlockEntity(a.getPlot().getCenterBlock());
            assertEquals(b.getUniqueId(), buffer.contactSubLevelId());

            // Equal and opposite: A is pushed west, B east.
            double va = RigidBodyHandle.of(a).getLinearVelocity(new Vector3d()).x;
            double vb = RigidBodyHandle.of(b).getLinearVelocity(new Vector3d()).x;
            assertTrue(va < 0 && vb > 0, va + " / " + vb);
            // Within 1e-9 the two x velocities are equal in size and opposite in sign.
            assertEquals(-va, vb, 1e-9);
        } finally {
            container.removeSubLevel(a, SubLevelRemovalReason.REMOVED);
            container.removeSubLevel(b, SubLevelRemovalReason.REMOVED);
        }
        // A UUID that was never paired must not report as engaged.
        assertFalse(BufferContactManager.engaged(a.getUniqueId(), java.util.UUID.randomUUID()));
    }

    @Test
    void aBufferPokingIntoAWallIsPushedBackOut() {
        ServerLevel level = TestServer.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A single stone block in the main level acts as the wall; it is removed in the finally
        // block.
        BlockPos wall = new BlockPos(2136, 80, 600);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        // The tip reaches 0.2 blocks into the wall's west face.
        ServerSubLevel a = car(container, Direction.EAST, 2135.2);
        try {
            TestServer.tick(2);
            // A negative x velocity means westward, back out of the wall's west face.
            assertTrue(RigidBodyHandle.of(a).getLinearVelocity(new Vector3d()).x < 0);
        } finally {
            container.removeSubLevel(a, SubLevelRemovalReason.REMOVED);
            level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
        }
    }

    /** A body of a stone block with a full-reach buffer in front of it, the buffer cell's west face at world x. */
    private static ServerSubLevel car(ServerSubLevelContainer container, Direction facing, double x) {
        // The body is allocated with a default pose, then moved into place below.
        ServerSubLevel sub = container.allocateNewSubLevel(new Pose3d());
        BlockPos center = sub.getPlot().getCenterBlock();
        // Places the body at (x, 80, 600) with no rotation, using the plot's centre block as its
        // reference point and a scale of one.
        sub.logicalPose().set(new Pose3d(new Vector3d(x, 80, 600), new Quaterniond(),
                new Vector3d(center.getX(), center.getY(), center.getZ()), new Vector3d(1, 1, 1)));
        // The stone goes in the cell behind the buffer, opposite its facing, so the buffer sits at
        // the front of the body.
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO.relative(facing.getOpposite()), Blocks.STONE.defaultBlockState(), 3);
        // Flag 3 makes setBlock send block updates and notify clients; the buffer is set to FULL
        // so its reach matches the distances in the tests.
        sub.getPlot().getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO, BufferBlocks.BUFFERS.get(DyeColor.RED).get().defaultBlockState()
                .setValue(BufferBlock.FACING, facing).setValue(BufferSize.SIZE, BufferSize.FULL), 3);
        return sub;
    }
}
