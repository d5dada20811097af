package com.rallarel.loconautics.content.trainlookup;

import static com.rallarel.loconautics.TrainFixtures.removeSavedTrain;
import static com.rallarel.loconautics.TrainFixtures.savedTrain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class TrainLookupCommandsTest {
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void findShowsWhereALoadedTrainIsAndWhereAnUnloadedOneWasParked() {
        SableTrain train = savedTrain("Lookup Express", 200);
        try {
            String header = "[Lookup Express | " + LogFormat.shortId(train.id()) + "]";
            List<String> lines = TestServer.run("/loconautics find Lookup Express");
            assertEquals(header, lines.get(0));
            assertTrue(lines.get(1).matches("Location: Overworld, 5010 6[56] 200"), lines.get(1));
            assertEquals("[Teleport]  [Retrieve]", lines.get(lines.size() - 1));
            assertFalse(lines.contains("Not loaded, this is where it was parked"), lines.toString());
            assertEquals(header, TestServer.run("/loconautics find " + train.id()).get(0));

            // The body is stored away with its chunk: the saved record still answers.
            ServerSubLevel sub = SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(sub, SubLevelRemovalReason.UNLOADED);
            lines = TestServer.run("/loconautics find Lookup Express");
            assertEquals(header, lines.get(0));
            assertTrue(lines.get(1).matches("Location: Overworld, 5010 6[56] 200"), lines.toString());
            assertTrue(lines.contains("Not loaded, this is where it was parked"), lines.toString());

            assertEquals(List.of("no train matches Lookup Expresso"), TestServer.run("/loconautics find Lookup Expresso"));
        } finally {
            removeSavedTrain(train, 200);
        }
    }

    @Test
    void lostLeavesOutATrainWhoseBodyIsLive() {
        SableTrain train = savedTrain("Found Local", 210);
        try {
            String prefix = train.id().toString().substring(0, 8);
            assertEquals(List.of("No lost trains"), TestServer.run("/loconautics lost"));
            assertEquals(List.of("no lost train id starts with " + prefix), TestServer.run("/loconautics lost find " + prefix));
        } finally {
            removeSavedTrain(train, 210);
        }
    }

    /** Runs a line as the player would, with permission 4, and returns the feedback lines. */
    private static List<String> runAs(FakePlayer player, String line) {
        List<String> feedback = new ArrayList<>();
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { feedback.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        CommandSourceStack source = new CommandSourceStack(chat, player.position(), Vec2.ZERO, LEVEL, 4,
                player.getGameProfile().getName(), Component.literal(player.getGameProfile().getName()), TestServer.server(), player);
        TestServer.server().getCommands().performPrefixedCommand(source, line);
        return feedback;
    }

    @Test
    void retrieveHandsThePlayerARelocatorHoldingTheTrain() {
        SableTrain train = savedTrain("Retrieve Express", 220);
        UUID body = train.car().subLevelId();
        FakePlayer player = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "yardmaster"));
        player.moveTo(5010, 70, 220, 0f, 0f);
        try {
            assertEquals(List.of("only a player can be handed a relocator"), TestServer.run("/loconautics retrieve \"Retrieve Express\""));
            assertEquals(List.of("that train has no carriage called 7"),
                    runAs(player, "/loconautics retrieve \"Retrieve Express\" 7"));
            assertTrue(SableTrainRegistry.get(train.id()) != null);

            assertEquals(List.of("retrieved Retrieve Express (1 carriage(s))"), runAs(player, "/loconautics retrieve \"Retrieve Express\""));
            assertEquals(null, SableTrainRegistry.get(train.id()));
            assertEquals(null, SubLevelContainer.getContainer(LEVEL).getSubLevel(body));
            ItemStack relocator = player.getInventory().items.stream().filter(s -> !s.isEmpty()).findFirst().orElse(ItemStack.EMPTY);
            assertTrue(relocator.is(LoconauticsRegistries.CREATIVE_TRAIN_RELOCATOR.get()), relocator.toString());
        } finally {
            removeSavedTrain(train, 220);
        }
    }
}
