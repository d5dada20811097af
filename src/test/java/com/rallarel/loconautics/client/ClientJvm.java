/*
 * Starts client-mode test mains in child JVMs and supplies the client-side steps those mains
 * share. run builds a java command from this JVM's java.home, its -javaagent options and its
 * classpath. It appends the main class, --client and the caller's arguments, merges stderr into
 * stdout, reads every line, and fails with the whole output when the exit code is not 0. On the
 * child side, runAndExit turns a thrown job into exit code 1 with its stack trace on stdout, so
 * the trace lands in the parent's failure message. The remaining helpers act on the server player
 * and on Minecraft.getInstance().player together, so a world with the client's user in it must
 * already be running.
 */
package com.rallarel.loconautics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.gui.widget.IconButton;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import org.lwjgl.glfw.GLFW;

/**
 * The client tests' child JVM: the loader loads the mods once per process and the other tests load
 * them as a server, so each client test starts its own main class in a JVM of its own, which prints
 * one line a finding. Also the client-side steps more than one of those main classes takes.
 */
public final class ClientJvm {
    private ClientJvm() {
    }

    /** The job a child JVM's main class plays. */
    public interface Job {
        void run() throws Throwable;
    }

    /** Whether LoconauticsClient compiles, so that the client can start at all. */
    public static boolean clientEntryCompiled() {
        // getResource only looks for the class file on the classpath, so the check loads no class
        // and runs none of the client entry's static code.
        return ClientJvm.class.getClassLoader().getResource("com/rallarel/loconautics/LoconauticsClient.class") != null;
    }

    /**
     * Runs main with the arguments in a child JVM started in dir, with the same java agent as this
     * JVM's and {@code --client}, so the agent applies the client mixins too; asserts it ended well
     * and returns every line it printed.
     */
    public static List<String> report(Path dir, Class<?> main, String... args) throws Exception {
        return run(dir, main, line -> true, args);
    }

    /** {@link #report}, less the loader's own log lines (those starting with "["). */
    public static List<String> findings(Path dir, Class<?> main, String... args) throws Exception {
        // Drops every line beginning with "[", so a finding printed by a child must never start
        // with that character.
        return run(dir, main, line -> !line.startsWith("["), args);
    }

    private static List<String> run(Path dir, Class<?> main, Predicate<String> keep, String... args) throws Exception {
        // The child runs the same java executable as this JVM, located through java.home.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Only -javaagent options are copied from this JVM's input arguments; other flags, such as
        // heap settings, are not passed on.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:"))
                .forEach(command::add);
        // --client always follows the main class directly, so it is the child's first argument,
        // ahead of the caller's arguments.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName(), "--client"));
        command.addAll(List.of(args));
        // With stderr merged into stdout, a single stream carries everything, so reading it to the
        // end cannot stall on an unread stderr pipe, and stack traces reach the report.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        List<String> report;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // The stream ends only when the child closes its output, normally at exit; lines are
            // filtered before collection, so the failure message below is filtered too.
            report = out.lines().filter(keep).toList();
        }
        // The exit code is checked only after the output is drained, and the kept output becomes
        // the assertion message.
        assertEquals(0, process.waitFor(), String.join("\n", report));
        return report;
    }

    public static void assertReported(List<String> report, String line) {
        // Matches whole lines exactly, so a finding with any extra text after the expected line
        // counts as missing.
        assertTrue(report.contains(line), line + " is missing from\n" + String.join("\n", report));
    }

    /** A child JVM's main: plays the job, prints what failed, and ends the JVM with 0 when it went well, 1 when not. */
    public static void runAndExit(Job job) {
        try {
            job.run();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            // Exit code 1 is what run's assertEquals(0, ...) turns into a failed test.
            System.exit(1);
        }
        // The loader may leave threads running; the report is complete, so the JVM ends here.
        System.exit(0);
    }

    /** Loads the mods as a client and starts the world "world" with the client's user in it. */
    public static DedicatedServer startWorld() {
        // The world path is relative, so the world is created inside the working directory that
        // run gave the child.
        return DedicatedServer.start(ModLoader.load(Dist.CLIENT), Path.of("world"));
    }

    /** The server's player of the client's user. */
    public static ServerPlayer user(DedicatedServer server) {
        // Looks up the server player by the client player's UUID; Minecraft.getInstance().player
        // must already be set, or this throws NullPointerException.
        return server.server().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
    }

    /** The user, server and client side, stands at (x, y, z) looking along the given yaw and pitch. */
    public static void stand(ServerPlayer user, double x, double y, double z, float yRot, float xRot) {
        // Both copies are moved, so client-side input and server-side handling see the same
        // position and view.
        user.moveTo(x, y, z, yRot, xRot);
        Minecraft.getInstance().player.moveTo(x, y, z, yRot, xRot);
    }

    /** The user, server and client side, turns to look at the point from the client's player's eyes. */
    public static void look(ServerPlayer user, Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        // The direction starts from the client player's eyes, so both sides must stand at the same
        // spot first, for example through stand.
        Vec3 d = at.subtract(mc.player.getEyePosition());
        // Yaw 0 faces +z and grows toward -x, hence atan2(-dx, dz): a target at d = (1, 0, 0)
        // gives atan2(-1, 0) = -90 degrees, facing east.
        float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch is positive looking down, hence the negated angle of height over horizontal
        // distance: d = (1, -1, 0) gives -atan2(-1, 1) = 45 degrees.
        float xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        mc.player.setYRot(yRot);
        mc.player.setXRot(xRot);
        user.setYRot(yRot);
        user.setXRot(xRot);
    }

    /** The value of the named field of owner, declared by its class or a superclass, as the type. */
    public static <T> T field(Object owner, String name, Class<T> type) throws ReflectiveOperationException {
        // Walks from the runtime class up through its superclasses, so when a subclass hides a
        // field of the same name, the most derived declaration wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // type.cast throws ClassCastException for a value of another type and passes a
                // null value through as null.
                return type.cast(field.get(owner));
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Lays straight track along x from x0 to x1 (both included) at height 64 in row z. */
    public static void layTrack(ServerLevel level, int x0, int x1, int z) {
        TrainFixtures.layTrack(level, x0, x1, 64, z);
    }

    /**
     * The user uses the station item on the track at track, then on a stone block set under station,
     * where the station stands, and the server ticks twice.
     */
    public static void placeStation(DedicatedServer server, ServerPlayer user, ServerLevel level, BlockPos track, BlockPos station) {
        // Flag 3 updates neighbours and sends the change to clients; the stone gives the second
        // use a top face to click.
        level.setBlock(station.below(), Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = AllBlocks.TRACK_STATION.asStack();
        user.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Each use clicks the top face at the block's centre, on the track first and then on the
        // stone under the station spot.
        for (BlockPos on : List.of(track, station.below()))
            user.gameMode.useItemOn(user, level, item, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false));
        server.tick(() -> true);
        server.tick(() -> true);
    }

    /** A car of one bogey and the block on top of it, put together by hand on the track below and made a Sable train. */
    public record Car(ServerSubLevel sub, SableTrain train) {
    }

    public static Car car(ServerLevel level, BlockPos bogey, BlockState bogeyState, BlockState top) {
        SableTrain train = TrainFixtures.handBuiltCar(level, bogey, bogeyState, top);
        // The train is registered before its body sub-level is taken from
        // SableTrainSpawner.carBody.
        SableTrainRegistry.register(train);
        return new Car(SableTrainSpawner.carBody(train), train);
    }

    /** Stone at (2, 63, 0) and a gauge lever the user puts on it; returns the floor panel the lever is on, at (2, 64, 0). */
    public static PanelBlockEntity lever(ServerPlayer user, ServerLevel level) {
        BlockPos floor = new BlockPos(2, 63, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        ItemStack lever = new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get());
        user.setItemInHand(InteractionHand.MAIN_HAND, lever);
        user.gameMode.useItemOn(user, level, lever, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(2.25, 64, 0.25), Direction.UP, floor, false));
        // The panel is looked up one block above the floor; the cast throws if useItemOn left some
        // other block entity there, and yields null if it left none.
        return (PanelBlockEntity) level.getBlockEntity(floor.above());
    }

    /** The user right-clicks the lever {@link #lever} put, grabbing it, and the server ticks once. */
    public static void grabLever(DedicatedServer server) {
        Minecraft mc = Minecraft.getInstance();
        // Set by hand so the right click needs no raycast: same x and z as the point lever used,
        // 2/16 of a block up inside block (2, 64, 0).
        mc.hitResult = new BlockHitResult(new Vec3(2.25, 64 + 2 / 16.0, 0.25), Direction.UP, new BlockPos(2, 64, 0), false);
        // Goes through the mouse handler, so the press takes the same path as real input.
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
        server.tick(() -> true);
    }

    /** The icon button of the open screen that which picks. */
    public static IconButton iconButton(Predicate<IconButton> which) {
        // Searches only the open screen's direct children and takes the first match; throws
        // NoSuchElementException when none matches, and needs a screen to be open.
        return Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof IconButton b && which.test(b))
                .map(IconButton.class::cast).findFirst().orElseThrow();
    }
}
