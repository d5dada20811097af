/*
 * Checks that a turntable whose chunk unloads keeps running its instruction sequence as a
 * GhostTurntable, and that its plate returns at the angle reached. A bearing with an XO track on
 * its plate is assembled, then configured and powered through a packet from a watcher standing
 * beside it but not in the player list. After enough ticks for the chunk to unload, the ghost is
 * found by plate id and its target angle checked. The watcher then joins, so the area loads again,
 * and the returned plate's pose and the new block entity's angle are checked. A separate train is
 * set up well away from the bearing and cleared at the end.
 */
package com.rallarel.loconautics.common.turntable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A turntable whose chunk unloads goes on with its turns as a ghost, and its plate comes back at the angle it reached. */
class TurntableGhostUnloadTest {
    /**
     * X is far from the other tests' coordinates, so no other fixture keeps this chunk loaded.
     */
    private static final int Y = 100, Z = 3000, X = 16000;

    @Test
    void aTurntableWithTrackTurnsOnAsAGhostAndStandsAtItsNewAngleWhenAPlayerReturns() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X + 200, X + 220, Y, Z);
        SableTrain train = TrainFixtures.car(level, new BlockPos(X + 210, Y + 1, Z), "Elsewhere");
        BlockPos pos = new BlockPos(X, Y - 2, Z);
        // The bearing sits at Y - 2, so pos.above(2) is at Y, where the track is placed.
        TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, pos);
        // XO track runs along x in the plate's frame; a 90-degree turn should make it run along z.
        level.setBlockAndUpdate(pos.above(2), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO));
        TrainFixtures.spinCog(bearing);
        // The id is kept because the bearing's block entity goes away when its chunk unloads.
        UUID plate = bearing.getSubLevelID();
        TrainFixtures.Watcher watcher = new TrainFixtures.Watcher(level);
        // Three blocks south of the bearing; without being in the player list the watcher holds no
        // chunk.
        watcher.moveTo(X + 0.5, Y, Z + 3.5, 0f, 0f);
        try {
            // Set up from beside it and powered, it waits 1400 ticks, then turns by 90 degrees; nothing holds its chunk meanwhile.
            NetworkRegistry.deliver(true, new TurntableConfigurePacket(pos, List.of(
                    new TurntableInstruction(TurntableInstructionType.DELAY, TurntableSpeedModifier.FORWARD, 600),
                    new TurntableInstruction(TurntableInstructionType.DELAY, TurntableSpeedModifier.FORWARD, 600),
                    new TurntableInstruction(TurntableInstructionType.DELAY, TurntableSpeedModifier.FORWARD, 200),
                    new TurntableInstruction(TurntableInstructionType.TURN_ANGLE, TurntableSpeedModifier.FORWARD, 90),
                    new TurntableInstruction(TurntableInstructionType.END))), watcher);
            // The redstone block east of the bearing powers it, starting the sequence: 600 + 600 +
            // 200 = 1400 ticks of delay, then the turn.
            level.setBlockAndUpdate(pos.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
            // A single call ticks the whole span, so nothing loads the chunk again in between.
            TestServer.tick(ServerChunkCache.UNLOAD_DELAY + 600);
            assertFalse(level.isLoaded(pos), "nothing held the turntable's chunk");
            assertNull(SubLevelContainer.getContainer(level).getSubLevel(plate), "its plate is stored");
            // The ghost is matched by plate id; null if no ghost carries this plate.
            GhostTurntable ghost = TurntableGhosts.all().stream().filter(g -> g.plateSubLevelId().equals(plate)).findFirst().orElse(null);
            assertNotNull(ghost, "the turntable goes on as a ghost");
            // The angle is compared as an absolute value, so a turn of either sign passes.
            assertEquals(90.0, Math.abs(ghost.motion().targetAngleDegrees()), 1e-3, "and turned");

            // A player comes back: the plate stands at the angle the ghost reached.
            TestServer.server().getPlayerList().placeNewPlayer(watcher);
            TestServer.tick(40);
            SubLevel back = SubLevelContainer.getContainer(level).getSubLevel(plate);
            assertNotNull(back, "the plate came back");
            // Maps the plate's local x axis through its pose; after a 90-degree turn it should
            // point along z.
            Vector3d rail = back.logicalPose().transformNormal(new Vector3d(1, 0, 0));
            assertEquals(1.0, Math.abs(rail.z), 1e-6, "its track runs along z");
            // The block entity is read afresh at pos, because the old bearing object was dropped
            // when the chunk unloaded.
            assertEquals(90.0, Math.abs(((TurntableBearingBlockEntity) level.getBlockEntity(pos)).getTargetAngleDegrees()), 1e-3);
        } finally {
            TestServer.server().getPlayerList().remove(watcher);
            watcher.discard();
            TrainFixtures.clearTrackRow(train, X + 200, X + 220, Y, Z);
            // Breaking the bearing takes its plate away.
            for (BlockPos p : new BlockPos[] {pos.relative(Direction.EAST), pos})
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }
}
