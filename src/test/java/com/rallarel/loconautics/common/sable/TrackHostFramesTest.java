/*
 * Checks that unloading a sub-level that carries track leaves a frame in TrackHostFrames, while
 * unloading a sub-level holding only a stone block leaves none. The test builds two one-block
 * bodies, lays four straight track pieces in the host's plot, ticks once, then unloads both
 * through the container with the UNLOADED reason. It then saves the TrackHostFrameStore and reads
 * each compound in its "Frames" list back through TrackHostFrames.read to find the host's id.
 * Last, it checks that SubLevelSplitWatcher.forgetRemoved drops that frame. The finally block
 * forgets the frame and removes any Create track graph with a node in the host plot's chunk.
 */
package com.rallarel.loconautics.common.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A sub-level carrying track keeps its pose as a frame while unloaded; the frame is saved and goes with the body. */
class TrackHostFramesTest {

    @Test
    void anUnloadedTrackHostLeavesASavedFrameAndABareBodyNone() {
        ServerLevel level = TestServer.level();
        // Called here because this test assembles no train, so nothing else would attach the
        // observer before the unloads below.
        SubLevelSplitWatcher.ensureObserver(level); // attached with the first train assembled
        // Both bodies start as the same single stone block; only the host gets track, so the bare
        // one shows that a sub-level alone earns no frame.
        ServerSubLevel host = body(level, new BlockPos(9300, 100, 400));
        ServerSubLevel bare = body(level, new BlockPos(9300, 100, 420));
        // Track is placed around the plot's center block, which is in the sub-level's own plot
        // coordinates, not near the world position the body was assembled from.
        BlockPos center = host.getPlot().getCenterBlock();
        // Puts XO-shaped track at center+1 to center+4 along x; flag 3 both updates neighbours and
        // sends the change to clients.
        for (int dx = 1; dx <= 4; dx++)
            level.setBlock(center.offset(dx, 0, 0), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
        // One tick passes between laying track and unloading, so the unload sees the host with its
        // track already in place.
        TestServer.tick(1);
        // The id is taken before unloading because the host object is removed below, yet the
        // lookups and the finally block still need it.
        UUID hostId = host.getUniqueId();
        try {
            unload(level, host);
            unload(level, bare);
            TrackHostFrames.Frame frame = TrackHostFrames.frameOf(hostId);
            assertNotNull(frame, "the track host left a frame");
            assertTrue(TrackHostFrames.unloaded().contains(frame));
            assertEquals(level.dimension(), frame.dimension());
            assertNull(TrackHostFrames.frameOf(bare.getUniqueId()), "a body without track leaves none");

            // Saves into a fresh tag with the level's registry access, as the store is written to
            // disk.
            CompoundTag saved = TrackHostFrameStore.get(TestServer.server()).save(new CompoundTag(), level.registryAccess());
            ListTag frames = saved.getList("Frames", Tag.TAG_COMPOUND);
            // Other tests may leave frames in the store, so the list is searched for a match on
            // host id rather than read at a fixed index.
            assertTrue(IntStream.range(0, frames.size()).anyMatch(i -> hostId.equals(TrackHostFrames.read(frames.getCompound(i)).host())),
                    "the store writes the frame");

            SubLevelSplitWatcher.forgetRemoved(hostId);
            assertNull(TrackHostFrames.frameOf(hostId), "a removed host's frame goes");
        } finally {
            TrackHostFrames.forget(hostId);
            // The plot's chunk is the one holding the center block; any track graph with a node in
            // that chunk came from this test.
            ChunkPos plot = new ChunkPos(center);
            Create.RAILWAYS.trackNetworks.values().removeIf(g -> g.getNodes().stream()
                    .anyMatch(n -> new ChunkPos(BlockPos.containing(n.getLocation())).equals(plot)));
        }
    }

    /**
     * Places one stone block at pos and assembles it into a sub-level whose bounding box has equal
     * min and max corners, so it covers just that block.
     */
    private static ServerSubLevel body(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        return SubLevelAssemblyUtil.assemble(level, pos, Set.of(pos),
                new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ()));
    }

    /**
     * Unloads rather than removes, which is the case where a frame is expected to stay.
     */
    private static void unload(ServerLevel level, ServerSubLevel sub) {
        SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.UNLOADED);
    }
}
