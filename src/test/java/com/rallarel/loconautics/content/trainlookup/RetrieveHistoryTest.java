/*
 * Runs "/loconautics retrieve" as a fake player through a command source that captures messages.
 * It then reads "/loconautics history train <id>" and finds the RETRIEVE_FULL entry. The entry
 * must carry the train name, the player name and the place where the train stood before retrieval.
 * The saved train is removed in finally.
 */
package com.rallarel.loconautics.content.trainlookup;

import static com.rallarel.loconautics.TrainFixtures.removeSavedTrain;
import static com.rallarel.loconautics.TrainFixtures.savedTrain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class RetrieveHistoryTest {

    @Test
    void retrieveRecordsWhereTheTrainStoodInTheHistory() {
        // The number given to savedTrain also shows up as the z in the history entry, 1430.
        SableTrain train = savedTrain("Recorded Local", 1430);
        FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "shunter"));
        player.moveTo(5100, 70, 1430, 0f, 0f);
        try {
            List<String> feedback = new ArrayList<>();
            // Each feedback message is added to the list as plain text; success and failure both
            // count as accepted.
            CommandSource chat = new CommandSource() {
                @Override public void sendSystemMessage(Component message) { feedback.add(message.getString()); }
                @Override public boolean acceptsSuccess() { return true; }
                @Override public boolean acceptsFailure() { return true; }
                @Override public boolean shouldInformAdmins() { return false; }
            };
            // The messages go to chat while the player is the source entity, so the command treats
            // the sender as a player.
            TestServer.server().getCommands().performPrefixedCommand(new CommandSourceStack(chat, player.position(), Vec2.ZERO,
                    TestServer.level(), 4, "shunter", Component.literal("shunter"), TestServer.server(), player),
                    "/loconautics retrieve \"Recorded Local\"");
            assertEquals(List.of("retrieved Recorded Local (1 carriage(s))"), feedback);

            List<String> history = TestServer.run("/loconautics history train " + train.id());
            // An empty string when no line matches, so the next assertion fails and prints the
            // whole history.
            String retrieved = history.stream().filter(line -> line.contains("] RETRIEVE_FULL | ")).findFirst().orElse("");
            // Either y 65 or 66 is accepted for the train's recorded height.
            assertTrue(retrieved.matches(".*\\] RETRIEVE_FULL \\| Recorded Local \\| shunter \\| Overworld 5010 6[56] 1430"), history.toString());
        } finally {
            removeSavedTrain(train, 1430);
        }
    }
}
