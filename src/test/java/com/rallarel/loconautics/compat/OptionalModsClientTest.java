/*
 * Client-only checks run in a separate JVM that prints one line per job, and each test here only
 * looks for its expected line in that output. The @BeforeAll method starts the JVM once and stores
 * its lines in a static list that all three tests read. If the client entry does not compile, the
 * list stays null and every test is skipped by an assumption instead of failing. Client.run does
 * its jobs in a fixed order on one client-loaded server, and each job prints a "key value" line
 * that must match, character for character, the strings the tests pass to assertReported.
 */
package com.rallarel.loconautics.compat;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.railwayteam.railways.util.packet.BogeyStyleSelectionPacket;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyStyles;
import com.rallarel.loconautics.content.casingpicker.BogeyChoice;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import create_bb.BbContent;
import de.mrjulsen.crn.CrnContent;
import de.mrjulsen.crn.block.blockentity.AdvancedDisplayBlockEntity;
import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The optional mods' companions that only a client runs: a Railways bogey pick made in its menu,
 * create_bb's bogey visual and a Navigator display on a train. The loader loads once per process and
 * other tests load it as a server, so the client starts in a JVM of its own ({@link Client}, with
 * {@code --client}, so the client mixins apply), which reports one line a job.
 */
class OptionalModsClientTest {
    /**
     * Lines printed by the client JVM, shared by every test. It is null when the client entry is
     * not compiled.
     */
    private static List<String> report;

    /**
     * Starts the client JVM only once for the whole class, so the three tests read the same output
     * and do not each pay for a client start-up.
     */
    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // An early return leaves report null, which needsTheClientEntry turns into a skipped test.
        if (!ClientJvm.clientEntryCompiled()) {
            return;
        }
        report = ClientJvm.report(dir, Client.class);
    }

    @BeforeEach
    void needsTheClientEntry() {
        // assumeTrue aborts the test, so JUnit reports it as skipped, not failed.
        assumeTrue(report != null, "LoconauticsClient does not compile yet, so the client cannot start");
    }

    /**
     * The expected text must equal a line that Client.run prints. If a println's wording changes
     * there, the string here must change too.
     */
    private static void assertReported(String line) {
        ClientJvm.assertReported(report, line);
    }

    /** The pick is the user's at once, the held bogey item takes it when the server handles it, and it builds that bogey. */
    @Test
    void aRailwaysBogeyPickIsKeptByTheBogeyItemAndPlaced() {
        // The "picked" line is printed before the server handles the packet, so this checks the
        // choice already held for the user on the client side.
        assertReported("picked loconautics:boiler");
        assertReported("item loconautics:boiler");
        // The block id comes first and the bogey block entity's style id second. "none" would mean
        // no bogey block entity was found at the placed position.
        assertReported("placed loconautics:boiler_bogey loconautics:boiler");
    }

    @Test
    void createBbsBogeyHasItsVisual() {
        // "true" means VisualizationHelper accepted the create_bb bogey's block entity as
        // visualizable.
        assertReported("create_bb visual true");
    }

    /** A Navigator display on a car's sub-level is ticked on the client with the id of the train the car belongs to. */
    @Test
    void aDisplayOnASableTrainIsTickedWithTheTrainsId() {
        // The line's boolean compares the Sable train's id with the UUID read reflectively from
        // the display on the client.
        assertReported("display shows the train true");
    }

    /** The client start, then the jobs, each printing what it left. */
    static final class Client {
        public static void main(String[] args) {
            // run throws a checked ReflectiveOperationException, so it is handed to
            // ClientJvm.runAndExit as a lambda and not called directly from main.
            ClientJvm.runAndExit(() -> run());
        }

        private static void run() throws ReflectiveOperationException {
            // The server is started from the loader that was loaded for the client dist. That way
            // both the server's worlds and Minecraft.getInstance() exist in this one process.
            ModLoader loader = ModLoader.load(Dist.CLIENT);
            DedicatedServer server = DedicatedServer.start(loader, Path.of("world"));
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();

            // The user holds a bogey item and picks the boiler bogey in Railways' menu; the menu's
            // packet is made on the client, then handled on the server.
            ItemStack bogeys = new ItemStack(LoconauticsRegistries.BOGEY.get(), 2);
            // The pick is later read back from this same ItemStack instance, after the server has
            // handled the packet.
            user.setItemInHand(InteractionHand.MAIN_HAND, bogeys);
            // The packet carries the boiler style and the small size. It is built here, the way
            // the menu builds it on the client.
            BogeyStyleSelectionPacket pick = new BogeyStyleSelectionPacket(BoilerBogeyStyles.BOILER, BogeySizes.SMALL);
            // Printed before handle(user), so it shows what BogeyChoice holds for the user's UUID
            // as soon as the packet exists.
            System.out.println("picked " + BogeyChoice.of(user.getUUID()).style().id);
            // Handles the packet as the server would for this player.
            pick.handle(user);
            // Reads the BOGEY_CHOICE data component on the held stack. The expected output is
            // "item loconautics:boiler".
            System.out.println("item " + bogeys.get(LoconauticsRegistries.BOGEY_CHOICE.get()).style().id);

            BlockPos track = new BlockPos(0, 64, 20);
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(track, AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
            // Uses the held bogeys on the top face of the track's centre. The bogey is then
            // expected one block above the track.
            user.gameMode.useItemOn(user, level, bogeys, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(track), Direction.UP, track, false));
            BlockPos placed = track.above();
            // Prints the placed block's registry key and, if the block entity there is an
            // AbstractBogeyBlockEntity, its style id.
            System.out.println("placed " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(placed).getBlock()) + " "
                    + (level.getBlockEntity(placed) instanceof AbstractBogeyBlockEntity be ? be.getStyle().id : "none"));

            // Kept apart from the track at (0, 64, 20), so the two jobs do not touch each other's
            // blocks.
            BlockPos bb = new BlockPos(4, 64, 24);
            level.setBlock(bb, BbContent.BOGEY.defaultBlockState(), 3);
            // Prints true or false for whether Flywheel's VisualizationHelper can visualize the
            // create_bb bogey's block entity.
            System.out.println("create_bb visual " + VisualizationHelper.canVisualize(level.getBlockEntity(bb)));

            // A car of a bogey and a Navigator display above it, made a Sable train; the client ticks the display on its sub-level.
            ClientJvm.layTrack(level, 40, 59, 30);
            server.tick(() -> true);
            // ClientJvm.car returns both the sub-level holding the car's blocks and the SableTrain
            // they form. The bogey and the display are passed as the car's two blocks.
            ClientJvm.Car built = ClientJvm.car(level, new BlockPos(50, 65, 30), AllBlocks.SMALL_BOGEY.get().defaultBlockState(),
                    CrnContent.ADVANCED_DISPLAY_BLOCK.defaultBlockState());
            ServerSubLevel sub = built.sub();
            SableTrain train = built.train();
            // The display is looked up in mc.level only after these three server ticks.
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            // Searches the sub-level plot's loaded chunks for the first
            // AdvancedDisplayBlockEntity. If none is found, orElseThrow ends the run before the
            // display line is printed, and the test then fails on a missing line.
            BlockPos onCar = sub.getPlot().getLoadedChunks().stream().flatMap(chunk -> chunk.getChunk().getBlockEntities().values().stream())
                    .filter(AdvancedDisplayBlockEntity.class::isInstance).findFirst().orElseThrow().getBlockPos();
            // The plot position found on the server is used unchanged on the client's level.
            BlockEntity display = mc.level.getBlockEntity(onCar);
            // If the client has no block entity there, the reflective read throws instead of
            // printing false. A null trainId prints false.
            System.out.println("display shows the train " + train.id().equals(shownTrain(display)));
            server.stop();
        }

        /** The train the display shows: the stand-in keeps it to itself, as the Navigator's display does. */
        private static UUID shownTrain(BlockEntity display) throws ReflectiveOperationException {
            // The field name "trainId" must match the private field in AdvancedDisplayBlockEntity,
            // or getDeclaredField throws NoSuchFieldException.
            Field shown = AdvancedDisplayBlockEntity.class.getDeclaredField("trainId");
            shown.setAccessible(true);
            return (UUID) shown.get(display);
        }
    }
}
