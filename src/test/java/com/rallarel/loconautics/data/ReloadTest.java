/*
 * Checks that /reload reads the boiler contribution data again and sends it to players again.
 * SyncLog, registered on the NeoForge event bus, records the target of every datapack sync: the
 * joining player, or null when the sync goes to every player. The loaded contributions are emptied
 * before the reload, so finding them equal afterwards shows the files were read again.
 */
package com.rallarel.loconautics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerContributions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import org.junit.jupiter.api.Test;

class ReloadTest {

    /** Notes whom each data sync goes to: a player, or null for every player. */
    public static final class SyncLog {
        /**
         * Targets are kept in the order the syncs fire, which the list comparisons depend on.
         */
        final List<ServerPlayer> targets = new ArrayList<>();

        @SubscribeEvent
        public void onSync(OnDatapackSyncEvent event) {
            targets.add(event.getPlayer());
        }
    }

    @Test
    void reloadRereadsTheBoilerContributionsAndSyncsThemToThePlayers() {
        // The snapshot is taken first, to compare with what the reload reads back.
        Map<ResourceLocation, BoilerContributions.Stats> loaded = BoilerContributions.snapshot();
        assertFalse(loaded.isEmpty(), "the mod's data sets boiler contributions");
        SyncLog log = new SyncLog();
        // The log is registered before the player joins, so the sync sent on joining is recorded.
        NeoForge.EVENT_BUS.register(log);
        FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "joiner"));
        try {
            TestServer.server().getPlayerList().placeNewPlayer(player);
            assertEquals(List.of(player), log.targets, "a joining player is sent the data");

            // Emptying the map first is what makes the equality after the reload prove a fresh
            // read.
            BoilerContributions.replaceFromSync(Map.of());
            assertEquals(List.of("Reloading!"), TestServer.run("/reload"));
            assertEquals(loaded, BoilerContributions.snapshot(), "the loader read its files again");
            // Arrays.asList is needed because List.of rejects the null entry.
            assertEquals(Arrays.asList(player, null), log.targets, "then every player is sent it again");
        } finally {
            // Unregistering keeps later tests' syncs out of this log.
            NeoForge.EVENT_BUS.unregister(log);
            TestServer.server().getPlayerList().remove(player);
            player.discard();
        }
    }
}
