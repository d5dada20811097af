/*
 * Runs the debug spawn command end to end. spawnAndPlace lays a row of track, runs the command as
 * a fake player with chat captured, and checks that a creative relocator was put in hand. It then
 * delivers a PlaceStoredTrainPacket at the middle of the row, as the client would send it. The
 * train that comes back is looked up through the spawner's last train id. The test does this on
 * two separate rows and clears each row in finally.
 */
package com.rallarel.loconautics.data;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.network.packets.train.PlaceStoredTrainPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The bundled cart structures, handed out by /dbgloco spawn and put down on a track from the relocator. */
class CartStructuresTest {
    /**
     * The row runs 31 blocks from X0 to X1; the player stands over its middle, X0 + 15.5, and the
     * pick targets X0 + 15.
     */
    private static final int X0 = 7000, X1 = 7030, Y = 100;

    /**
     * A player standing over the row's track types the command, then right-clicks the track with
     * the relocator it handed them, as the client's packet reports it; the train put down there.
     */
    private static SableTrain spawnAndPlace(String command, String reply, int z) {
        layTrack(X0, X1, Y, z);
        FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "tester"));
        // Yaw -90 faces +x along the row and pitch 30 looks down, with the player two blocks above
        // the track.
        player.moveTo(X0 + 15.5, Y + 2, z + 0.5, -90f, 30f);
        List<String> feedback = new ArrayList<>();
        // The source keeps every message, success or failure, so an error reply makes the
        // comparison below fail with its text.
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { feedback.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // Permission level 4 lets the debug command run, and the player as the source entity is
        // who receives the relocator.
        TestServer.server().getCommands().performPrefixedCommand(new CommandSourceStack(chat, player.position(), Vec2.ZERO,
                TestServer.level(), 4, "tester", Component.literal("tester"), TestServer.server(), player), command);
        // Exactly one reply, matching the expected text, is accepted.
        assertEquals(List.of(reply), feedback);
        assertTrue(player.getMainHandItem().is(LoconauticsRegistries.CREATIVE_TRAIN_RELOCATOR.get()));

        // The id is read before placing, so an unchanged id afterwards means no new train was
        // made.
        UUID before = SableTrainSpawner.lastTrainId;
        // The pick is the track block at X0 + 15 and the direction points along +x.
        NetworkRegistry.deliver(true, new PlaceStoredTrainPacket(new RailPick(new BlockPos(X0 + 15, Y, z), false, null),
                new Vec3(1, 0, 0), false), player);
        assertTrue(player.getMainHandItem().isEmpty(), "the relocator is spent on the placed train");
        assertNotEquals(before, SableTrainSpawner.lastTrainId);
        SableTrain train = SableTrainRegistry.get(SableTrainSpawner.lastTrainId);
        assertNotNull(train);
        return train;
    }

    @Test
    void spawnedCartsAreAssembledOnTheLookedAtTrack() {
        // cart starts null, so when spawnAndPlace throws, clearTrackRow is still called for the
        // row, with null for the train.
        SableTrain cart = null;
        try {
            cart = spawnAndPlace("/dbgloco spawn", "1 test cart in hand, right click a track to put it down", 1450);
            assertEquals("Test Cart", cart.name());
        } finally {
            clearTrackRow(cart, X0, X1, Y, 1450);
        }
        // The boiler cart uses its own row at z 1460, kept apart from the first row at 1450.
        SableTrain boiler = null;
        try {
            boiler = spawnAndPlace("/dbgloco spawn boilercart", "boiler cart in hand, right click a track to put it down", 1460);
            assertEquals("Boiler Cart", boiler.name());
            // The car's body is searched for a firebox block entity, showing the structure's
            // blocks came along.
            assertNotNull(SubLevelBlocks.find(SableTrainSpawner.carBody(boiler), FireboxBlockEntity.class), "the firebox rides along");
        } finally {
            clearTrackRow(boiler, X0, X1, Y, 1460);
        }
    }
}
