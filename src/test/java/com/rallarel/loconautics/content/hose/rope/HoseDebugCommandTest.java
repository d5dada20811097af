/*
 * Checks that the dbgloco hose joint command flips the joint flag in HoseRopeTrace when a player
 * types it, does nothing when run through TestServer.run, and is cleared by dbgloco hose reset.
 * The anonymous FakePlayer copies every system message into chat, so the test can assert the reply
 * text. type wraps that player in a command source at permission level 2. reset runs after each
 * test, because the flag is static and would otherwise leak into other tests.
 */
package com.rallarel.loconautics.content.hose.rope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HoseDebugCommandTest {
    private final List<String> chat = new ArrayList<>();
    private final FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "debugger")) {
        @Override
        public void sendSystemMessage(Component message, boolean overlay) {
            chat.add(message.getString());
        }
    };

    /** Runs a line as this operator player types it. */
    private void type(String line) {
        // The player is both the source entity and the source, at permission level 2. The test
        // expects this source to flip the flag, while the TestServer.run call leaves it unchanged.
        CommandSourceStack source = new CommandSourceStack(player, Vec3.ZERO, Vec2.ZERO, TestServer.level(), 2,
                "debugger", Component.literal("debugger"), TestServer.server(), player);
        TestServer.server().getCommands().performPrefixedCommand(source, line);
    }

    @AfterEach
    void reset() {
        HoseRopeTrace.reset();
    }

    @Test
    void playerTogglesTheDampingJointAndTheConsoleCannot() {
        TestServer.run("/dbgloco hose joint");
        assertFalse(HoseRopeTrace.jointDisabled());

        type("/dbgloco hose joint");
        assertTrue(HoseRopeTrace.jointDisabled());
        // Index 0 is the first message the player got, so the toggle must reply before anything
        // else is sent.
        assertEquals("[loco] hose damping joint DISABLED, ropes lose the joint between their two bodies", chat.get(0));

        type("/dbgloco hose reset");
        assertFalse(HoseRopeTrace.jointDisabled());
    }
}
