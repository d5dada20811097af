/*
 * Checks that a turntable bearing's trigger mode follows Create's value-settings packet. An
 * upward-facing bearing is placed, and a fake player stands 2 blocks south of it, looking north. A
 * packet carrying HOLD's ordinal sets the trigger to HOLD. The player is then moved 30 blocks
 * east, and a packet for ALTERNATE must leave HOLD in place. The bearing's block is set back to
 * air in finally, even when an assertion fails.
 */
package com.rallarel.loconautics.compat.create.value;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.turntable.sequence.TurntableTriggerMode;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Create's value settings screen sends the picked value of a block's value box. */
class ValueSettingsPacketTest {

    @Test
    void thePlayerSetsTheTurntablesTriggerThroughItsValueBox() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(2140, 64, 0);
        TurntableBearingBlockEntity bearing = TrainFixtures.turntableBearing(level, pos, Direction.UP);
        FakePlayer player = ItemUseFixtures.fakePlayerLookingNorth("setter", pos.getX() + .5, pos.getY(), pos.getZ() + 2.5);
        try {
            // The value sent is the enum ordinal, so the order of TurntableTriggerMode's constants
            // is what the packet encodes. SOUTH is the face the player sees from z + 2.5 while
            // looking north.
            NetworkRegistry.deliver(true, new ValueSettingsPacket(pos, 0, TurntableTriggerMode.HOLD.ordinal(), Direction.SOUTH, false, 0), player);
            assertEquals(TurntableTriggerMode.HOLD, bearing.getTrigger());

            // Out of reach, the screen's packet changes nothing.
            player.moveTo(pos.getX() + 30, pos.getY(), pos.getZ(), 0f, 0f);
            NetworkRegistry.deliver(true, new ValueSettingsPacket(pos, 0, TurntableTriggerMode.ALTERNATE.ordinal(), Direction.SOUTH, false, 0), player);
            assertEquals(TurntableTriggerMode.HOLD, bearing.getTrigger());
        } finally {
            level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
    }
}
