/*
 * Drives the lookup commands against trains made by savedTrain. find reports a live train, and
 * reports an unloaded one from its saved record. lost leaves out trains whose body is live.
 * retrieve needs a player and a known carriage. teleport lands on the first free block above the
 * train. remove takes a live train away whole but drops only the record of an unloaded one.
 * history pages 20 entries. Names match in any case or by uuid, and stop matching once two trains
 * share a name. Some tests issue commands as the console through TestServer.run, others as a fake
 * player through runAs, and each one removes its trains in finally.
 */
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rallarel.loconautics.trainphysics.state.SableTrainStore;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import org.junit.jupiter.api.Test;

class TrainLookupCommandsTest {
    /**
     * All tests of this class share one level.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void findShowsWhereALoadedTrainIsAndWhereAnUnloadedOneWasParked() {
        SableTrain train = savedTrain("Lookup Express", 200);
        try {
            // The first output line names the train and its short id.
            String header = "[Lookup Express | " + LogFormat.shortId(train.id()) + "]";
            List<String> lines = TestServer.run("/loconautics find Lookup Express");
            assertEquals(header, lines.get(0));
            // The place shown is x 5010, y 65 or 66, and the z passed to savedTrain.
            assertTrue(lines.get(1).matches("Location: Overworld, 5010 6[56] 200"), lines.get(1));
            assertEquals("[Teleport]  [Retrieve]", lines.get(lines.size() - 1));
            assertFalse(lines.contains("Not loaded, this is where it was parked"), lines.toString());
            // The full uuid finds the same train.
            assertEquals(header, TestServer.run("/loconautics find " + train.id()).get(0));

            // The body is stored away with its chunk: the saved record still answers.
            ServerSubLevel sub = SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId());
            // Removing the sub-level with reason UNLOADED stands for the chunk being stored away;
            // the registry entry and the saved record remain.
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(sub, SubLevelRemovalReason.UNLOADED);
            lines = TestServer.run("/loconautics find Lookup Express");
            assertEquals(header, lines.get(0));
            assertTrue(lines.get(1).matches("Location: Overworld, 5010 6[56] 200"), lines.toString());
            assertTrue(lines.contains("Not loaded, this is where it was parked"), lines.toString());

            // A name with extra letters matches nothing.
            assertEquals(List.of("no train matches Lookup Expresso"), TestServer.run("/loconautics find Lookup Expresso"));
        } finally {
            removeSavedTrain(train, 200);
        }
    }

    @Test
    void lostLeavesOutATrainWhoseBodyIsLive() {
        SableTrain train = savedTrain("Found Local", 210);
        try {
            // The first 8 characters of the uuid, the same form lost find takes.
            String prefix = train.id().toString().substring(0, 8);
            // This train's body is live, so it is not counted as lost.
            assertEquals(List.of("No lost trains"), TestServer.run("/loconautics lost"));
            assertEquals(List.of("no lost train id starts with " + prefix), TestServer.run("/loconautics lost find " + prefix));
        } finally {
            removeSavedTrain(train, 210);
        }
    }

    /** Runs a line as the player would, with permission 4, and returns the feedback lines. */
    private static List<String> runAs(FakePlayer player, String line) {
        // Success and failure messages both land in the list, and shouldInformAdmins is false.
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
            // The console has no player to receive the relocator, so retrieve is refused.
            assertEquals(List.of("only a player can be handed a relocator"), TestServer.run("/loconautics retrieve \"Retrieve Express\""));
            assertEquals(List.of("that train has no carriage called 7"),
                    runAs(player, "/loconautics retrieve \"Retrieve Express\" 7"));
            assertTrue(SableTrainRegistry.get(train.id()) != null);

            assertEquals(List.of("retrieved Retrieve Express (1 carriage(s))"), runAs(player, "/loconautics retrieve \"Retrieve Express\""));
            // A successful retrieve removes both the registry entry and the car's sub-level.
            assertEquals(null, SableTrainRegistry.get(train.id()));
            assertEquals(null, SubLevelContainer.getContainer(LEVEL).getSubLevel(body));
            // Finds the first filled slot, or EMPTY, which then fails the check and prints its
            // value.
            ItemStack relocator = player.getInventory().items.stream().filter(s -> !s.isEmpty()).findFirst().orElse(ItemStack.EMPTY);
            assertTrue(relocator.is(LoconauticsRegistries.CREATIVE_TRAIN_RELOCATOR.get()), relocator.toString());
        } finally {
            removeSavedTrain(train, 220);
        }
    }

    @Test
    void teleportPutsThePlayerOnTheFirstFreeSpotAboveTheTrain() {
        SableTrain train = savedTrain("Teleport Local", 900);
        FakePlayer player = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "traveller"));
        player.moveTo(5100, 70, 900, 0f, 0f);
        // The roof is stone at x 5010, z 900, y 70 to 72.
        BlockPos roof = new BlockPos(5010, 70, 900);
        try {
            for (int y = 0; y < 3; y++) LEVEL.setBlockAndUpdate(roof.above(y), Blocks.STONE.defaultBlockState());
            // Starting five blocks above a train at y 65 or 66 means y 70 or 71. The search climbs
            // past the roof to 73, and the player is centred at x + 0.5 and z + 0.5.
            assertEquals(List.of("teleported to Teleport Local"), runAs(player, "/loconautics teleport Teleport Local"));
            // The search starts five blocks above the train and climbs past the roof.
            assertEquals(new Vec3(5010.5, 73, 900.5), player.position());
            assertEquals(List.of("no train matches Nowhere Local"), runAs(player, "/loconautics teleport Nowhere Local"));
        } finally {
            for (int y = 0; y < 3; y++) LEVEL.setBlockAndUpdate(roof.above(y), Blocks.AIR.defaultBlockState());
            removeSavedTrain(train, 900);
        }
    }

    @Test
    void removeTakesALiveTrainAwayAndOnlyTheSavedRecordOfAnUnloadedOne() {
        // The parked train leaves the registry (its body stays, unloaded as far as trains go) before
        // the live one is built: two registered trains side by side would reach a mixin cast in the tick.
        SableTrain parked = savedTrain("Parked Local", 920);
        // Only the registry entry goes; the saved record and the body stay.
        SableTrainRegistry.remove(parked.id());
        SableTrain train = savedTrain("Removed Local", 910);
        try {
            // Removing a live train clears the registry entry, the sub-level and the saved record.
            assertEquals(List.of("removed Removed Local (1 carriage(s))"), TestServer.run("/loconautics remove Removed Local"));
            assertNull(SableTrainRegistry.get(train.id()));
            assertNull(SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(train.id()));

            // An unloaded train: its saved record goes, the stored body is left alone.
            assertEquals(List.of("dropped the saved record of Parked Local"), TestServer.run("/loconautics remove Parked Local"));
            // For a train not in the registry only the saved record goes, and the body's sub-level
            // is left.
            assertNull(SableTrainStore.get(TestServer.server()).records().get(parked.id()));
            assertNotNull(SubLevelContainer.getContainer(LEVEL).getSubLevel(parked.car().subLevelId()));
            // With the record gone, the name no longer matches anything.
            assertEquals(List.of("no train matches Parked Local"), TestServer.run("/loconautics remove Parked Local"));
        } finally {
            removeSavedTrain(train, 910);
            removeSavedTrain(parked, 920);
        }
    }

    @Test
    void historyListsATrainsEventsNewestFirstTwentyToAPage() {
        SableTrain train = savedTrain("History Local", 930);
        FakePlayer player = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "clerk"));
        player.moveTo(5100, 70, 930, 0f, 0f);
        String subject = "train " + train.id().toString().substring(0, 8);
        String line = "/loconautics history train " + train.id();
        try {
            // A train with no recorded events gets this one line.
            assertEquals(List.of("no history entries for " + subject), TestServer.run(line));
            // 21 find views and one teleport make 22 entries, enough for two pages of 20.
            for (int i = 0; i < 21; i++) runAs(player, "/loconautics find History Local");
            runAs(player, "/loconautics teleport History Local");

            List<String> first = TestServer.run(line);
            assertEquals("History for " + subject + "  page 1/2", first.get(0));
            // Page 1 has the header, one line before the entries, 20 entries and the navigation
            // line: 20 + 3.
            assertEquals(20 + 3, first.size(), first.toString());
            // The newest entry, the teleport, comes first at index 2, ahead of the find views.
            assertTrue(first.get(2).contains("] TELEPORT | History Local | clerk | Overworld 5010 "), first.get(2));
            assertTrue(first.get(3).contains("] FIND_VIEW | History Local | clerk | "), first.get(3));
            assertEquals("[Prev]  [Next]", first.get(first.size() - 1));
            // A page past the end shows the last one.
            List<String> last = TestServer.run(line + " 9");
            assertEquals("History for " + subject + "  page 2/2", last.get(0));
            assertEquals(2 + 3, last.size(), last.toString());
        } finally {
            removeSavedTrain(train, 930);
        }
    }

    /** What the console is offered to complete the typed line. */
    private static List<String> suggestions(String typed) {
        // A console source with no entity, so suggestions come with no player attached.
        CommandSourceStack console = new CommandSourceStack(CommandSource.NULL, Vec3.ZERO, Vec2.ZERO, LEVEL, 4,
                "Server", Component.literal("Server"), TestServer.server(), null);
        var dispatcher = TestServer.server().getCommands().getDispatcher();
        // Parses the partial line, waits on the completion future and keeps only the suggestion
        // texts.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(typed, console)).join().getList().stream()
                .map(suggestion -> suggestion.getText()).toList();
    }

    @Test
    void aTrainIsNamedByItsUniqueNameInAnyCaseOrByItsUuidAndSuggestedSo() {
        SableTrain train = savedTrain("Argument Local", 905);
        // Saved only (not registered): a parked train of the same name.
        SableTrain parkedTwin = new SableTrain(UUID.randomUUID(), LEVEL, train.car(), false);
        // The twin shares the live train's car, but only its id and name matter for the lookups
        // below.
        parkedTwin.setName("Argument Local");
        UUID twin = parkedTwin.id();
        String header = "[Argument Local | " + LogFormat.shortId(train.id()) + "]";
        try {
            // Name matching ignores case.
            assertEquals(header, TestServer.run("/loconautics find argument LOCAL").get(0));
            // A line ending in the train's uuid finds it, even though the words before it name no
            // train.
            assertEquals(header, TestServer.run("/loconautics find Some Other Name " + train.id()).get(0));
            // A name with a space is offered quoted, as typed back it names the train too.
            assertEquals(List.of("\"Argument Local\""), suggestions("loconautics find \"argu"));
            // The quoted suggestion, typed back, names the train.
            assertEquals(header, TestServer.run("/loconautics find \"Argument Local\"").get(0));

            // A second train of the same name makes the name ambiguous: refused, and offered by uuid instead.
            SableTrainPersistence.persist(parkedTwin);
            // Once the twin is persisted the name is ambiguous, so find refuses it.
            assertEquals(List.of("no train matches Argument Local"), TestServer.run("/loconautics find Argument Local"));
            // The quoted name is no longer offered.
            assertEquals(List.of(), suggestions("loconautics find \"argu"));
            List<String> all = suggestions("loconautics find ");
            // Each train is offered by its uuid instead.
            assertTrue(all.contains(train.id().toString()) && all.contains(twin.toString()), all.toString());
            assertFalse(all.contains("\"Argument Local\""), all.toString());
        } finally {
            // The twin's record is dropped first, then the saved train is removed.
            SableTrainPersistence.unpersist(TestServer.server(), twin);
            removeSavedTrain(train, 905);
        }
    }
}
