/*
 * Starts a second JVM running FreshStart, with the same java binary, the same class path and the
 * same -javaagent arguments as the test JVM, so the mod starts there from nothing. The child lays
 * track, hands its player two carts through "/dbgloco spawn 2", places one with a
 * PlaceStoredTrainPacket and prints a single result line. The parent reads all of the child's
 * output, then requires exit code 0 and that result as the last line, and puts the whole output in
 * any failure message.
 */
package com.rallarel.loconautics.content.relocator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.network.packets.train.PlaceStoredTrainPacket;
import com.rallarel.loconautics.trainphysics.rail.RailPick;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Carts handed out by /dbgloco spawn are put down on track right after a start, before anything
 * placed a Create block: Create's blocks are registered at the start, so the stored bogey is read
 * as a bogey. The start runs in a JVM of its own ({@link FreshStart}), as the loader loads once per process.
 */
class StoredCartFreshStartTest {

    @Test
    void twoSpawnedCartsArePutDownOnTrackFromAFreshStart(@TempDir Path dir) throws Exception {
        // The java binary of the running JVM, taken from java.home, so the child runs on the same
        // runtime.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Java agents attached to this JVM are passed on, so the child runs with the same
        // instrumentation.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:"))
                .forEach(command::add);
        // getName gives the nested class's binary name (with $), which is the form the java
        // launcher needs for a main class.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), FreshStart.class.getName()));
        // The child runs in a JUnit temp directory, so whatever it writes there is removed after
        // the test. Stderr is merged into stdout, so one reader drains both and the child cannot
        // stall on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        List<String> out;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // The output is read to the end before waitFor, so a child with a lot of output cannot
            // block against an unread pipe while the parent waits.
            out = reader.lines().toList();
        }
        assertEquals(0, process.waitFor(), String.join("\n", out));
        // Only the last line is matched; startup logging may come before it.
        assertEquals("placed true, relocator spent true", out.getLast(), String.join("\n", out));
    }

    static final class FreshStart {
        public static void main(String[] args) {
            try {
                // Straight track from x 100 to 130 at y 64, in row z 0.
                TrainFixtures.layTrack(100, 130, 64, 0);
                FakePlayer player = new FakePlayer(TestServer.level(), new GameProfile(UUID.randomUUID(), "tester"));
                // The player stands at the middle of the track, yaw -90 (facing +x, east) and
                // pitch 30 (looking down).
                player.moveTo(115.5, 66, 0.5, -90f, 30f);
                // Permission level 4 lets the debug command run, and the player as the source
                // entity receives the spawned carts in hand.
                TestServer.server().getCommands().performPrefixedCommand(new CommandSourceStack(player, player.position(), Vec2.ZERO,
                        TestServer.level(), 4, "tester", Component.literal("tester"), TestServer.server(), player), "/dbgloco spawn 2");
                // Each spawn replaces lastTrainId, so a changed id afterwards shows that the
                // placement built a train.
                UUID before = SableTrainSpawner.lastTrainId;
                // The pick is the rail block at x 115, the player's position, with the direction
                // (1, 0, 0), east along the track.
                NetworkRegistry.deliver(true, new PlaceStoredTrainPacket(new RailPick(new BlockPos(115, 64, 0), false, null),
                        new Vec3(1, 0, 0), false), player);
                // This is the line the parent matches. "relocator spent" is true when the main
                // hand is left empty after placing.
                System.out.println("placed " + (SableTrainSpawner.lastTrainId != before)
                        + ", relocator spent " + player.getMainHandItem().isEmpty());
            } catch (Throwable t) {
                // The trace goes to stdout, which the parent reads and shows on failure; exit code
                // 1 fails its exit-code check.
                t.printStackTrace(System.out);
                System.exit(1);
            }
            // An explicit exit ends the process even while other non-daemon threads are still
            // running.
            System.exit(0);
        }
    }
}
