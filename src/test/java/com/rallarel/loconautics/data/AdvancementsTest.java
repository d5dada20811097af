/*
 * Checks the mod's advancements on the test server. A player who joins through the player list is
 * granted the sable_train advancement by TrainAdvancements.assembled. Removing that player has its
 * progress saved, so a new fake player with the same profile reads the advancement back as done. A
 * second test checks that every advancement id the mod awards has loaded.
 */
package com.rallarel.loconautics.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import java.util.List;
import java.util.UUID;
import net.minecraft.advancements.AdvancementHolder;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class AdvancementsTest {

    @Test
    void aGrantedAdvancementIsSavedWithThePlayer() {
        AdvancementHolder sableTrain = TestServer.server().getAdvancements().get(LoconauticsConstants.id("sable_train"));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "assembler");
        FakePlayer player = new FakePlayer(TestServer.level(), profile);
        // Joining through the player list is what ties the player's advancement data to the
        // server, so that removing the player later saves it.
        TestServer.server().getPlayerList().placeNewPlayer(player);
        try {
            // The precondition is a fresh random profile, so the advancement starts undone.
            assertFalse(player.getAdvancements().getOrStartProgress(sableTrain).isDone());
            TrainAdvancements.assembled(player, 1, false);
            assertTrue(player.getAdvancements().getOrStartProgress(sableTrain).isDone());
        } finally {
            TestServer.server().getPlayerList().remove(player);
            player.discard();
        }
        // Back on the server, the player still has it.
        assertTrue(new FakePlayer(TestServer.level(), profile).getAdvancements().getOrStartProgress(sableTrain).isDone());
    }

    @Test
    void everyAdvancementTheModAwardsShips() {
        for (String id : List.of("sable_train", "heavy_grinding", "run_over", "heavy_duty", "serious_torque", "turnin", "trainception",
                "factory_on_wheels", "speed_limit", "ai_takeover", "dont_touch", "cockpit_ready", "too_much_pressure",
                "any_fuel_will_do", "over_9000", "loconautics_customs"))
            assertNotNull(TestServer.server().getAdvancements().get(LoconauticsConstants.id(id)), id);
    }
}
