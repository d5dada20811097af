/*
 * Checks how TurntableRegistry tracks an assembled plate. isPlate must be true once the plate is
 * assembled, byPlate must return the bearing only while its list is a single SCHEDULE instruction,
 * and after it is set back to END, byPlate returns null while isPlate stays true. Configuration
 * arrives as TurntableConfigurePacket delivered from a FakePlayer beside the bearing, and each
 * change is checked after one tick. The finally block disassembles the bearing, forgets the plate
 * and clears the blocks.
 */
package com.rallarel.loconautics.common.turntable;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** An assembled turntable set to follow schedules is registered for train routing by its plate, and leaves when set back. */
class TurntableRegistryTest {
    private static final BlockPos BEARING = new BlockPos(9500, 100, 600);

    @Test
    void aScheduleDrivenPlateIsRegisteredForRoutingAndAManualOneIsNot() {
        ServerLevel level = TestServer.level();
        TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, BEARING);
        TrainFixtures.spinCog(bearing);
        UUID plate = bearing.getSubLevelID();
        // A null id here would mean the cog did not assemble a plate, and every later check would
        // be meaningless.
        assertNotNull(plate, "the spinning cog assembled the plate");
        // The operator gets a random id and is never added to the player list; it only sends
        // packets.
        FakePlayer operator = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "yardmaster"));
        // Stands centered on x, three blocks south of the bearing.
        operator.moveTo(BEARING.getX() + .5, BEARING.getY(), BEARING.getZ() + 3.5, 0, 0);
        try {
            // One tick lets the assembled plate be registered before the checks.
            TestServer.tick(1);
            assertTrue(TurntableRegistry.isPlate(plate), "an assembled plate is marked");
            assertNull(TurntableRegistry.byPlate(plate), "a manual turntable takes no part in routing");
            assertNotNull(TrackHostFrames.frameOf(plate), "its pose is kept as a track-host frame");

            // A single SCHEDULE instruction is what puts the bearing into routing.
            configure(operator, List.of(new TurntableInstruction(TurntableInstructionType.SCHEDULE)));
            TestServer.tick(1);
            assertSame(bearing, TurntableRegistry.byPlate(plate), "following schedules, it routes trains");

            // A list holding only END counts as a plain sequence, so the bearing must leave
            // routing.
            configure(operator, List.of(new TurntableInstruction(TurntableInstructionType.END)));
            TestServer.tick(1);
            assertNull(TurntableRegistry.byPlate(plate), "set back to a sequence, it leaves");
            assertTrue(TurntableRegistry.isPlate(plate));
        } finally {
            // Disassembles first, then forgets the plate, since the registry keeps it marked even
            // after it leaves routing.
            bearing.disassemble();
            TurntableRegistry.forgetPlate(plate);
            // Clears the block above the bearing and the bearing itself.
            for (BlockPos p : new BlockPos[] {BEARING.above(), BEARING}) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Delivers the packet as if sent by the operator, for the bearing at BEARING.
     */
    private static void configure(FakePlayer operator, List<TurntableInstruction> instructions) {
        NetworkRegistry.deliver(true, new TurntableConfigurePacket(BEARING, instructions), operator);
    }
}
