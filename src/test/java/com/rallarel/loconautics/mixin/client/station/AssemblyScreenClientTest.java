/*
 * Tests, in a separate client JVM, that server changes reach the assembly screen and a boiler
 * bogey. Play starts a world with a client and lays track. It puts a station into assembly mode
 * and opens the assembly screen on the client. Each step prints one report line, which the test
 * method then looks for. The Sable button is read before and after a bogey is set on the line, and
 * a boiler bogey's wheel pairs are read from the client's copy after the server adds three.
 */
package com.rallarel.loconautics.mixin.client.station;

import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.station.AssemblyScreen;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationEditPacket;
import java.nio.file.Path;
import java.util.List;
import net.createmod.catnip.gui.ScreenOpener;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the server counts and places reaches the client: the bogeys on a station's assembly line
 * switch the assembly screen's Sable button on, and a boiler bogey shows the wheels put on it.
 * The client starts in a JVM of its own ({@link Play}), which reports one line a step.
 */
class AssemblyScreenClientTest {

    @Test
    void theSableButtonIsOnWithABogeyOnTheLineAndABoilerBogeyShowsItsWheels(@TempDir Path dir) throws Exception {
        // The report is the list of lines Play printed in its own JVM. The assertions run here,
        // not in that process.
        List<String> report = ClientJvm.report(dir, Play.class);
        // Each expected line must be in the report. For example, if the bogey is never counted,
        // "sable button active true" is missing and the test fails.
        for (String line : List.of("sable button active false", "sable button active true", "client wheel pairs 3"))
            ClientJvm.assertReported(report, line);
    }

    static final class Play {
        public static void main(String[] args) {
            // ClientJvm.runAndExit wraps the whole scenario, so the client process ends once play
            // returns or throws.
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            // The track row runs along x. The station at z 7 and the bogey at z 6 are placed
            // against this row.
            ClientJvm.layTrack(level, -10, 10, 6);
            server.tick(() -> true);

            // A station beside the track, facing east, put into assembly mode from its screen.
            BlockPos station = new BlockPos(8, 64, 7);
            TrainFixtures.target(level, station, AllBlocks.TRACK_STATION.get().defaultBlockState());
            // Two ticks pass before the edit packet is delivered, so the placed station has been
            // ticked first.
            server.tick(() -> true);
            server.tick(() -> true);
            // The packet goes to the server as if sent by the client's user, and its true flag
            // asks for assembly mode.
            NetworkRegistry.deliver(true, new StationEditPacket(station, true), user);
            server.tick(() -> true);
            StationBlockEntity client = (StationBlockEntity) mc.level.getBlockEntity(station);
            // The screen is built around the client's copy of the station block entity and the
            // server's Station object.
            ScreenOpener.open(new AssemblyScreen(client, ((StationBlockEntity) level.getBlockEntity(station)).getStation()));
            server.tick(() -> true);
            // No bogey is on the line yet, so this should print false.
            System.out.println("sable button active " + sableButtonActive());

            // Flag 3 sends the change to clients as well as updating neighbours. The bogey sits on
            // the track row at x 0.
            level.setBlock(new BlockPos(0, 65, 6), AllBlocks.SMALL_BOGEY.get().defaultBlockState(), 3);
            server.tick(() -> true);
            // Two ticks let the server count the new bogey and the client receive the result
            // before the button is read again.
            server.tick(() -> true);
            System.out.println("sable button active " + sableButtonActive());

            // A boiler bogey given three wheel pairs on the server.
            BlockPos boiler = new BlockPos(3, 64, 2);
            level.setBlock(boiler, BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(), 3);
            BoilerBogeyBlockEntity bogey = (BoilerBogeyBlockEntity) level.getBlockEntity(boiler);
            for (int i = 0; i < 3; i++)
                bogey.addWheelPair();
            server.tick(() -> true);
            // The count is read from the client level's block entity, so 3 shows that the server's
            // wheel pairs reached the client.
            System.out.println("client wheel pairs " + ((BoilerBogeyBlockEntity) mc.level.getBlockEntity(boiler)).wheelPairs());
            // The boiler bogey is removed again so the test leaves the world as it found it.
            level.setBlock(boiler, Blocks.AIR.defaultBlockState(), 3);
        }

        private static boolean sableButtonActive() {
            // The button is found by its tooltip line, not by position, and only its active flag
            // is read.
            return ClientJvm.iconButton(b -> b.getToolTip().stream().anyMatch(line -> line.getString().equals("Assemble as Sable Train"))).active;
        }
    }
}
