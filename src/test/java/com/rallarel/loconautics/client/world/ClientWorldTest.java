/*
 * Plays a client user through jobs in the world a started server runs, in a JVM of its own, and
 * prints one line per finding for the tests to look for. play starts the world and runs the jobs
 * in sequence on one server, client, user player and window handle: camera, knuckles and a cable,
 * a firebox tooltip with Alt, the casing picker, a hose, firebox models and a rolling car. Each
 * job sets the main hand it needs, places blocks on the server, drives the client through its key
 * and mouse handlers or its level, ticks and prints. The helpers place blocks for the user and
 * read the client's tooltip, draw count and baked model.
 */
package com.rallarel.loconautics.client.world;


import com.rallarel.loconautics.client.scrollmenu.ScrollMenuHandler;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The client's user in the world the server runs: what the client level, the keys and the camera
 * give the mod's client jobs. The client start runs in a JVM of its own ({@link Play}), which
 * prints one line a finding.
 */
class ClientWorldTest {
    /**
     * All lines printed by the client run are collected once before the tests. Every test only
     * checks that its expected lines are present.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // This class collects through report, while ClientUserActsTest uses findings; both take
        // the directory and the Play class.
        report = ClientJvm.report(dir, Play.class);
    }

    /**
     * Shared by the tests, so each one names only its expected line.
     */
    private static void assertReported(String line) {
        ClientJvm.assertReported(report, line);
    }

    /** The camera follows the user's player from the start. */
    @Test
    void theCameraIsTheUsersPlayer() {
        assertReported("camera player true");
    }

    /** Knuckles the server placed reach the client, the user strings a cable between them, and the client sees it held. */
    @Test
    void aCableStrungFromTheClientJoinsKnucklesTheServerPlaced() {
        assertReported("client knuckles true true");
        assertReported("client holds " + LoconauticsRegistries.STEEL_CABLE.getId());
        assertReported("cable strands 1, client knuckle taken true");
    }

    /** Alt held over a firebox adds its heat to the hint line. */
    @Test
    void holdingAltOverAFireboxShowsItsStats() {
        assertReported("firebox tooltip lines 2, with alt 3");
    }

    /** The casing picker stays open while its key is held, and swaps the casings once it is let go. */
    @Test
    void theCasingPickerWaitsWhileItsKeyIsHeld() {
        assertReported("casing picker held open true, server " + AllBlocks.RAILWAY_CASING.getId());
        assertReported("casing picker released " + LoconauticsRegistries.BOGEY.getId());
    }

    /** A hose the user links between two connectors is drawn in the next frame. */
    @Test
    void aHoseBetweenTwoBlocksIsDrawn() {
        assertReported("hose drawn true");
    }

    /** A car rolling on the server: its copy on the client moves, and the client turns its bogey's wheels. */
    @Test
    void aMovingCarsBogeyWheelsTurnOnTheClient() {
        assertReported("client bogey wheels turned true, car moved true");
    }

    /** The client bakes the fireboxes' connected model, and a firebox in a row drops the sides it shares with its neighbours. */
    @Test
    void aFireboxRowsModelJoinsItsNeighbours() {
        assertReported("firebox alone quads 22, a row's middle drawn as one alone false");
    }

    /** Starts the server with the client's user and plays the jobs. */
    static final class Play {
        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            long window = mc.getWindow().getWindow();
            // The camera entity is compared by identity with the client's own player before the
            // user has moved.
            System.out.println("camera player " + (mc.cameraEntity == mc.player));

            // Two knuckles the user puts against stone, facing south; the client only hears of them through the sync.
            ClientJvm.stand(user, 6.5, 64, 0.5, 180, 0);
            // The two knuckles sit four blocks apart along x, each on the south face of a stone at
            // z −4, so they stand at z −3 with the user at z 0.5 facing them.
            BlockPos a = knuckle(user, level, new BlockPos(4, 64, -4));
            BlockPos b = knuckle(user, level, new BlockPos(8, 64, -4));
            // One tick separates the server's placing from the client level's reads below.
            server.tick(() -> true);
            System.out.println("client knuckles " + (mc.level.getBlockEntity(a) instanceof KnuckleBlockEntity)
                    + " " + (mc.level.getBlockState(b) == level.getBlockState(b)));
            // The stack holds two cables, and the tick below comes before the client's hand is
            // read.
            user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 2));
            server.tick(() -> true);
            System.out.println("client holds " + BuiltInRegistries.ITEM.getKey(mc.player.getMainHandItem().getItem()));
            // Each end is aimed at by setting hitResult, first a then b. The server ticks while
            // the right button is held.
            for (BlockPos end : List.of(a, b)) {
                mc.hitResult = new BlockHitResult(Vec3.atCenterOf(end), Direction.UP, end, false);
                mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
                server.tick(() -> true);
                mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            }
            server.tick(() -> true);
            // The strand count comes from the server's manager. The taken check asks the client's
            // knuckle at b whether it can still take a strand, so it reads true only once the link
            // has reached the client.
            System.out.println("cable strands " + SteelCableStrandManager.get(level).all().size() + ", client knuckle taken "
                    + !((KnuckleBlockEntity) mc.level.getBlockEntity(b)).canAttachStrand());

            // The tooltip of a firebox as the game asks for it, before and while Alt is held.
            ItemStack firebox = new ItemStack(BoilerBlocks.DYED_FIREBOX_ITEMS.get("plated").get(DyeColor.WHITE).get());
            // Alt is pressed through the client's keyboard between two tooltip builds.
            int plain = tooltip(firebox).size();
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_PRESS, 0);
            int withAlt = tooltip(firebox).size();
            // Alt is released so later jobs run without it held.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_RELEASE, 0);
            System.out.println("firebox tooltip lines " + plain + ", with alt " + withAlt);

            // V opens the casing picker on the user's casings; held for ten ticks it stays open, let go it swaps them.
            user.setItemInHand(InteractionHand.MAIN_HAND, AllBlocks.RAILWAY_CASING.asStack(4));
            server.tick(() -> true);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            // One scroll down moves the picker's choice. The ten ticks after it, with V still
            // held, must leave the picker open and the server's stack unchanged.
            mc.mouseHandler.onScroll(window, 0, -1);
            for (int i = 0; i < 10; i++) server.tick(() -> true);
            System.out.println("casing picker held open " + ScrollMenuHandler.isOpen() + ", server "
                    + BuiltInRegistries.ITEM.getKey(user.getMainHandItem().getItem()));
            // Letting V go makes the swap. The tick after it comes before the server's hand is
            // read, and the test expects the bogey there.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_RELEASE, 0);
            server.tick(() -> true);
            System.out.println("casing picker released " + BuiltInRegistries.ITEM.getKey(user.getMainHandItem().getItem()));

            // Two hose connectors on stone, linked by the user's hose: the next frame draws it.
            BlockPos from = onStone(user, level, LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), new BlockPos(12, 64, 4));
            BlockPos to = onStone(user, level, LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), new BlockPos(16, 64, 4));
            server.tick(() -> true);
            // The draw count before linking is the baseline; a rise over it after three ticks is
            // read as the hose being drawn.
            int before = drawn();
            // One stack of two hoses serves both ends, so the second use finds the stack as the
            // first use left it.
            ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get(), 2);
            for (BlockPos end : List.of(from, to)) {
                user.setItemInHand(InteractionHand.MAIN_HAND, hose);
                // The uses go through the server directly, not through the client's mouse, so the
                // client learns of the link only from the server.
                user.gameMode.useItemOn(user, level, hose, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(end), Direction.UP, end, false));
            }
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            System.out.println("hose drawn " + (drawn() > before));

            // Three fireboxes in a row and one alone, placed on the server; the client's baked model of each, with the data it takes from the level.
            for (int x : new int[] {20, 21, 22, 30}) {
                BlockPos floor = new BlockPos(x, 63, 10);
                level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
                ItemStack box = new ItemStack(BoilerBlocks.FIREBOX.get());
                user.setItemInHand(InteractionHand.MAIN_HAND, box);
                user.gameMode.useItemOn(user, level, box, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            }
            server.tick(() -> true);
            // The lone firebox is expected to give 22 quads. The row's middle, at x 21, is
            // compared with it, and a difference shows that the neighbours changed the middle
            // one's model.
            System.out.println("firebox alone quads " + quads(new BlockPos(30, 64, 10)).size() + ", a row's middle drawn as one alone "
                    + quads(new BlockPos(30, 64, 10)).equals(quads(new BlockPos(21, 64, 10))));

            // A car on a boiler bogey, put together by hand on straight track near the user and set rolling.
            ClientJvm.layTrack(level, 40, 69, 20);
            server.tick(() -> true);
            ClientJvm.Car built = ClientJvm.car(level, new BlockPos(50, 65, 20), BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(),
                    Blocks.STONE.defaultBlockState());
            ServerSubLevel sub = built.sub();
            SableTrain train = built.train();
            ClientJvm.stand(user, 50.5, 66, 24.5, 180, 0);
            server.tick(() -> true);
            // The client's copy of the car is found in the client level's container by the server
            // sub-level's id. getFirst throws if the copy has no bogeys.
            ClientSubLevel car = (ClientSubLevel) SubLevelContainer.getContainer(mc.level).getSubLevel(sub.getUniqueId());
            AbstractBogeyBlockEntity wheels = BogeyWheelAnimator.bogeysOf(car).getFirst();
            // The wheel angle and x position are taken before the train is set moving, and
            // compared after five ticks.
            float angle = wheels.getVirtualAngle(0);
            double x = car.logicalPose().position().x();
            // The current and target speed are both set to 0.4.
            train.setSpeed(0.4);
            train.setTargetSpeed(0.4);
            for (int i = 0; i < 5; i++) server.tick(() -> true);
            System.out.println("client bogey wheels turned " + (wheels.getVirtualAngle(0) != angle) + ", car moved "
                    + (car.logicalPose().position().x() != x));
            server.stop();
        }

        /** The quads of the client's baked model of the block at pos, on every side, with the model data it takes from the client level. */
        private static List<String> quads(BlockPos pos) {
            Minecraft mc = Minecraft.getInstance();
            BlockState state = mc.level.getBlockState(pos);
            // The model comes from the client's block renderer. getModelData fills the data from
            // the client level, which is where a connected model can see its neighbours.
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            ModelData data = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
            List<String> quads = new ArrayList<>();
            // Quads for each side carry the side's name in their string, and the unsided quads
            // follow without one, so equal lists mean equal vertices on every side.
            for (Direction side : Direction.values()) {
                model.getQuads(state, side, RandomSource.create(), data, null).forEach(quad -> quads.add(side + Arrays.toString(quad.getVertices())));
            }
            model.getQuads(state, null, RandomSource.create(), data, null).forEach(quad -> quads.add(Arrays.toString(quad.getVertices())));
            return quads;
        }

        /** The vertices the last frame drew. */
        private static int drawn() {
            // Sums the counts in the buffer source's drawn map across all of its entries.
            return Minecraft.getInstance().renderBuffers().bufferSource().drawn().values().stream().mapToInt(Integer::intValue).sum();
        }

        /** Stone at pos and the item put on its top by the user; returns where the block stands. */
        private static BlockPos onStone(ServerPlayer user, ServerLevel level, net.minecraft.world.item.Item item, BlockPos stone) {
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            ItemStack stack = new ItemStack(item);
            user.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The hit aims at the centre of the top face, so the block goes on top. The returned
            // position assumes the placement went through.
            user.gameMode.useItemOn(user, level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(stone).add(0, 0.5, 0), Direction.UP, stone, false));
            return stone.above();
        }

        /** Stone at pos and a knuckle the user puts on its south face; returns the knuckle's position. */
        private static BlockPos knuckle(ServerPlayer user, ServerLevel level, BlockPos stone) {
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            ItemStack knuckle = new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get());
            user.setItemInHand(InteractionHand.MAIN_HAND, knuckle);
            // The hit aims at the centre of the south face, half a block south of the stone's
            // centre.
            user.gameMode.useItemOn(user, level, knuckle, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(stone).add(0, 0, 0.5), Direction.SOUTH, stone, false));
            return stone.relative(Direction.SOUTH);
        }

        /**
         * Starts the list with the item's name, then lets every ItemTooltipEvent listener add
         * lines to it. The job compares the resulting size.
         */
        private static List<Component> tooltip(ItemStack stack) {
            List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
            NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
            return lines;
        }
    }
}
