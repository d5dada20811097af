/*
 * Checks that a signal held by SignalOverrides shows red, as seen through its comparator output,
 * and goes back to green when released. A track row is laid with a signal beside its middle. After
 * two ticks the signal's boundary is given a fresh, empty group on its first side, and it must
 * read 0. Holding the boundary's id makes it read 15, and releasing it brings it back to 0. Each
 * change gets two ticks to take effect. The finally block clears all overrides, the group, the
 * signal block and the track.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A signal held red by the mod's overrides: the boundary turns red and its block reports it to comparators. */
class SignalMixinsTest {
    /**
     * The signal at x 7110 sits in the middle of the run from 7100 to 7120.
     */
    private static final int X0 = 7100, X1 = 7120, Y = 64, Z = 80;

    @Test
    void aHeldSignalShowsRedUntilReleased() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        // Z + 1 puts the signal one block beside the track row.
        BlockPos pos = new BlockPos(7110, Y, Z + 1);
        TrainFixtures.target(level, pos, AllBlocks.TRACK_SIGNAL.get().defaultBlockState());
        SignalBlockEntity signal = (SignalBlockEntity) level.getBlockEntity(pos);
        SignalEdgeGroup group = new SignalEdgeGroup();
        group.id = UUID.randomUUID();
        try {
            TestServer.tick(2);
            SignalBoundary boundary = signal.getSignal();
            assertNotNull(boundary, "the signal sits on the track's edge");
            // Only the first side of the boundary gets the group, and the group is registered with
            // the railways so its state can be looked up.
            boundary.groups.setFirst(group.id);
            Create.RAILWAYS.signalEdgeGroups.put(group.id, group);
            TestServer.tick(2);
            // The comparator output reads 0 for green and 15 for red.
            assertEquals(0, level.getBlockState(pos).getAnalogOutputSignal(level, pos), "an empty block beyond: green");

            SignalOverrides.hold(boundary.getId(), true);
            TestServer.tick(2);
            assertEquals(15, level.getBlockState(pos).getAnalogOutputSignal(level, pos), "held: red, reported to comparators");

            SignalOverrides.release(boundary.getId(), true);
            TestServer.tick(2);
            assertEquals(0, level.getBlockState(pos).getAnalogOutputSignal(level, pos));
        } finally {
            SignalOverrides.clear();
            Create.RAILWAYS.signalEdgeGroups.remove(group.id);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }
}
