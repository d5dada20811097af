/*
 * Checks two ways the running world reaches the mod, using the shared test level. A player entity
 * added with schedule data in its persistent tag must leave that schedule in the server-wide
 * progress store and lose it from the tag. A chunk that comes into range of a placed player must
 * get a colour sample in the level's map storage. Each test removes what it added (the conductor,
 * the surveyor, the track and the stone) so later tests on the same level find these spots empty.
 */
package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.schedule.ScheduleConductor;
import com.rallarel.loconautics.content.schedule.ScheduleProgressStore;
import com.rallarel.loconautics.content.schedule.map.MapColorStorage;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The world's events reach the mod: an entity joining a level, a chunk loading. */
class HostEventsTest {
    /**
     * Height of the track; the stone bed goes one block below it.
     */
    private static final int Y = 100;

    @Test
    void aConductorJoiningWithALegacyScheduleHandsItToTheStore() {
        ServerLevel level = TestServer.level();
        ServerPlayer conductor = new ServerPlayer(TestServer.server(), level, new GameProfile(UUID.randomUUID(), "conductor"));
        UUID trainId = UUID.randomUUID();
        CompoundTag schedule = new CompoundTag();
        schedule.putBoolean("Cyclic", true);
        CompoundTag data = conductor.getPersistentData();
        data.putBoolean(ScheduleConductor.TRAIN_HAT, true);
        data.putUUID("AdvTrain", trainId);
        data.put("StationSchedule", schedule);

        // The schedule is handed over by the join itself, so the store is only read after
        // addFreshEntity has returned true.
        assertTrue(level.addFreshEntity(conductor));
        assertEquals(schedule, ScheduleProgressStore.get(TestServer.server()).getSchedule(trainId));
        // The key is gone from the tag, so a later join of the same entity has nothing left to
        // hand over again.
        assertFalse(data.contains("StationSchedule"));
        conductor.discard();
    }

    @Test
    void trackLaidInANewChunkNearAPlayerIsSampledIntoTheMap() {
        ServerLevel level = TestServer.level();
        ServerPlayer player = new ServerPlayer(TestServer.server(), level, new GameProfile(UUID.randomUUID(), "surveyor"));
        // The player stands at chunk x 475 (7600 / 16, rounded down). The chunk under test is at x
        // 478 (7660 / 16 = 478.75, rounded down), so it is near the player but not the chunk the
        // player stands in.
        player.setPos(7600, 65, 7600);
        TestServer.server().getPlayerList().placeNewPlayer(player);
        ChunkPos chunk = new ChunkPos(new BlockPos(7660, 64, 7600));
        BlockPos bed = new BlockPos(chunk.getMinBlockX(), Y - 1, chunk.getMinBlockZ());
        try {
            // No sample exists before the stone and track go down, so a non-null read later was
            // produced during this test.
            assertNull(MapColorStorage.get(level).read(chunk.x, chunk.z));
            level.setBlock(bed, Blocks.STONE.defaultBlockState(), 3);
            // Start and end x are the same, so this lays a single track block on top of the stone
            // bed.
            layTrack(bed.getX(), bed.getX(), Y, bed.getZ());

            byte[] colors = MapColorStorage.get(level).read(chunk.x, chunk.z);
            assertNotNull(colors, "the chunk was sampled on the tick after it loaded");
            assertNotEquals(0, colors[0], "the stone under the track shows");
            // The next entry must stay zero, so the sample is not one colour written across the
            // whole array.
            assertEquals(0, colors[1]);
        } finally {
            TestServer.server().getPlayerList().remove(player);
            player.discard();
            // There is no train in this test, so none is passed for removal.
            clearTrackRow(null, bed.getX(), bed.getX(), Y, bed.getZ());
            level.setBlock(bed, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
