/*
 * Runs six client scenes in one separate JVM and checks each printed finding. play goes through
 * them in order: a firebox fed coal at x 200, a knuckle on stone at 400, a panel switch flipped at
 * 1500, a blaze on a car at 2000, two whistles at 2500 and a map over laid track at 3010, each
 * after goTo moves the user there and ticks. Findings compare client state before and after an
 * action, through the render buffers' per-type vertex counts, a block entity's fields, Flywheel
 * visuals read by reflection, the block entity render dispatcher or Create's train map. Test
 * strings must equal the println text exactly.
 */
package com.rallarel.loconautics.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.schedule.ScheduleConductor;
import com.rallarel.loconautics.content.schedule.map.client.FullscreenMapScreen;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.compat.trainmap.TrainMapRenderer;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the client's frame draws of the blocks around the user: the chunk meshes from the blocks'
 * baked models, the block entity renderers and the visuals, Create's and Simulated's with the
 * mod's. The client runs in a JVM of its own ({@link Play}), which prints one line a finding; each
 * scene stands far enough from the others to be drawn alone.
 */
class ClientFrameTest {
    /**
     * Shared by every test and filled once in start, so all assertions search one run's output.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        report = ClientJvm.findings(dir, Play.class);
    }

    private static void assertReported(String line) {
        ClientJvm.assertReported(report, line);
    }

    /** Coal in a firebox: its bed takes on the coal block, which has no model here, and the frame draws it with the missing model. */
    @Test
    void aFireboxWithCoalDraws() {
        // "coal" is what firstFuel prints for the client firebox's first fuel item; true means the
        // solid vertex count rose after fuelling.
        assertReported("firebox fuel coal, frame drawn true");
    }

    /** A knuckle's arm goes through its wall clip, which hands on a quad once each vertex's normal arrives. */
    @Test
    void aKnuckleDrawsItsArm() {
        assertReported("knuckle arm drawn true");
    }

    /** A switch on a panel far from the world's origin is not culled: its visual follows the flip. */
    @Test
    void aPanelFarFromTheOriginAnimates() {
        // Passes only if the paddle fraction read twenty ticks after the flip differs from the one
        // read before it.
        assertReported("far switch paddle moved true");
    }

    /** A blaze conducting a train draws its conductor's hat; a whistle raised on a boiler draws half a block higher. */
    @Test
    void aConductingBlazeWearsItsHatAndARaisedWhistleDrawsRaised() {
        assertReported("blaze on the train draws its conductor's hat true");
        // The difference of the two whistles' highest drawn y, printed as a float, so it must come
        // out exactly 0.5.
        assertReported("raised whistle drawn higher by 0.5");
    }

    /** Track laid on the server reaches Create's client railway, and the train map draws it. */
    @Test
    void theMapShowsALaidTrack() {
        // True at row z 40, where the track lies, and false four blocks over at z 44.
        assertReported("map shows the track true, beside it false");
    }

    static final class Play {
        public static void main(String[] args) {
            ClientJvm.runAndExit(Play::play);
        }

        private static void play() throws Exception {
            DedicatedServer server = ClientJvm.startWorld();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();

            // A firebox at x 200; coal goes in from the user's hand.
            goTo(server, user, 200, 0);
            // Stone at 200,63,0 with the firebox placed on top, so the firebox stands at 200,64,0.
            BlockPos firebox = onStone(user, level, BoilerBlocks.FIREBOX_ITEM.get(), new BlockPos(200, 63, 0));
            server.tick(() -> true);
            // Solid vertices drawn with the firebox still empty; the frame after fuelling must
            // draw more than this.
            int empty = drawn().getOrDefault(RenderType.solid(), 0);
            // Four coal used on the firebox's north face.
            useOn(user, level, new ItemStack(Items.COAL, 4), firebox, Direction.NORTH);
            server.tick(() -> true);
            System.out.println("firebox fuel " + (firstFuel(firebox)) + ", frame drawn " + (drawn().getOrDefault(RenderType.solid(), 0) > empty));

            // A knuckle alone at x 400, on the south face of stone.
            goTo(server, user, 400, 0);
            BlockPos stone = new BlockPos(400, 64, -4);
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            useOn(user, level, new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get()), stone, Direction.SOUTH);
            server.tick(() -> true);
            System.out.println("knuckle arm drawn " + (drawn().getOrDefault(RenderType.cutoutMipped(), 0) > 0));

            // A switch on a floor panel at x 1500: flipped, its paddle's visual follows it.
            goTo(server, user, 1500, 4);
            BlockPos panel = onStone(user, level, BoilerBlocks.GAUGE_SWITCH_ITEM.get(), new BlockPos(1500, 63, 0));
            server.tick(() -> true);
            float before = paddle(panel);
            // An empty hand, so the use is a plain click on the panel rather than placing an item.
            ItemStack hand = ItemStack.EMPTY;
            user.setItemInHand(InteractionHand.MAIN_HAND, hand);
            // The click lands a quarter block in from the west and north edges and 2/16 up inside
            // the panel block, on its top face.
            user.gameMode.useItemOn(user, level, hand, InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(1500.25, 64 + 2 / 16.0, 0.25), Direction.UP, panel, false));
            // Twenty ticks give the visual time to animate before the fraction is read again.
            for (int i = 0; i < 20; i++) server.tick(() -> true);
            System.out.println("far switch paddle moved " + (paddle(panel) != before));

            // A car on straight track at x 2000 with a blaze burner on its bogey; the blaze takes the train's schedule (its hat goes on).
            ClientJvm.layTrack(level, 1990, 2010, 0);
            goTo(server, user, 2000, 0);
            ClientJvm.Car car = ClientJvm.car(level, new BlockPos(2000, 65, 0), BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(),
                    AllBlocks.BLAZE_BURNER.getDefaultState());
            // The car holds one burner, taken with getFirst.
            BlazeBurnerBlockEntity burner = SubLevelBlocks.findAll(car.sub(), BlazeBurnerBlockEntity.class).getFirst();
            // The hat is set on the server burner and notifyUpdate sends the change before the
            // hats are broadcast for the car's sub-level.
            burner.hat = true;
            burner.notifyUpdate();
            ScheduleConductor.broadcastBlazeHats(car.sub());
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            // Fetched again from the client level at the same position, because the visuals map is
            // keyed by the client block entity.
            BlazeBurnerBlockEntity clientBurner = (BlazeBurnerBlockEntity) Minecraft.getInstance().level.getBlockEntity(burner.getBlockPos());
            // The burner's visual comes from Flywheel's visuals map by reflection; its hatModel
            // must be the very hat conductorsHat picks for the burner's packed position.
            Object blaze = ClientJvm.field(VisualizationManagerImpl.get(Minecraft.getInstance().level), "visuals", Map.class).get(clientBurner);
            System.out.println("blaze on the train draws its conductor's hat "
                    + (ClientJvm.field(blaze, "hatModel", PartialModel.class) == LoconauticsPartialModels.conductorsHat(burner.getBlockPos().asLong())));

            // Two whistles standing on the floor at x 2500, one raised as on a boiler: each as the frame's dispatcher draws it.
            goTo(server, user, 2500, 0);
            BlockPos plain = new BlockPos(2500, 64, 0);
            // Two blocks east of the plain whistle, with the same standing state plus RAISED, so
            // top compares the two renderers alone.
            BlockPos raised = new BlockPos(2502, 64, 0);
            BlockState standing = AllBlocks.STEAM_WHISTLE.getDefaultState().setValue(WhistleBlock.WALL, false);
            level.setBlockAndUpdate(plain, standing);
            level.setBlockAndUpdate(raised, standing.setValue(BoilerAttach.RAISED, true));
            server.tick(() -> true);
            System.out.println("raised whistle drawn higher by " + (top(raised) - top(plain)));

            // Track at x 3000 to 3020, row z 40; the user opens the map over it.
            goTo(server, user, 3010, 40);
            // Laid after the user has moved there; the query at x 3010 lies midway along the 3000
            // to 3020 run.
            ClientJvm.layTrack(level, 3000, 3020, 40);
            server.tick(() -> true);
            // The map screen opens with a null first argument and a callback that ignores its
            // inputs; three ticks let the map fill before it is queried.
            Minecraft.getInstance().setScreen(new FullscreenMapScreen(null, (edge, along) -> { }));
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            System.out.println("map shows the track " + !TrainMapRenderer.INSTANCE.isEmpty(3010, 40)
                    + ", beside it " + !TrainMapRenderer.INSTANCE.isEmpty(3010, 44));
            // Closed before the server stops.
            Minecraft.getInstance().setScreen(null);
            server.stop();
        }

        /** The highest vertex the block entity's renderer draws, with the pose at its block. */
        private static float top(BlockPos pos) {
            // A one-element array so the anonymous buffer can update it; it stays negative
            // infinity if the renderer draws nothing.
            float[] top = {Float.NEGATIVE_INFINITY};
            // Overrides only addVertex, keeping the largest y seen and returning itself so chained
            // vertex calls go on through the inherited methods.
            VertexConsumer highest = new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK) {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    top[0] = Math.max(top[0], y);
                    return this;
                }
            };
            // Partial tick 0 and a fresh identity pose stack, so the y values are relative to the
            // block's own origin, and every render type goes to the same recorder.
            Minecraft.getInstance().getBlockEntityRenderDispatcher().render(Minecraft.getInstance().level.getBlockEntity(pos), 0,
                    new PoseStack(), type -> highest);
            return top[0];
        }

        /** The user, server and client side, stands at (x, 64, z) and the server ticks once. */
        private static void goTo(DedicatedServer server, ServerPlayer user, double x, double z) {
            // The user stands at the block centre of x, 4.5 south of z, facing north (yaw 180) and
            // pitched down 20; goTo(200, 0) gives (200.5, 64, 4.5).
            ClientJvm.stand(user, x + 0.5, 64, z + 4.5, 180, 20);
            server.tick(() -> true);
        }

        /** The vertices of each render type the last frame drew. */
        private static Map<RenderType, Integer> drawn() {
            // Copied so the counts read stay fixed while later frames draw.
            return Map.copyOf(Minecraft.getInstance().renderBuffers().bufferSource().drawn());
        }

        private static String firstFuel(BlockPos pos) {
            // Reads the client-side firebox; prints none when the block entity is missing or of
            // another type.
            return Minecraft.getInstance().level.getBlockEntity(pos) instanceof com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity box
                    ? box.firstFuel().getItem().toString() : "none";
        }

        /** The last fraction the visual of the panel's switch placed its paddle at, read from the client's visual. */
        private static float paddle(BlockPos pos) throws ReflectiveOperationException {
            PanelBlockEntity panel = (PanelBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
            Object visual = ClientJvm.field(VisualizationManagerImpl.get(Minecraft.getInstance().level), "visuals", Map.class).get(panel);
            // Takes whichever part the visual's parts map yields first.
            Object part = ClientJvm.field(visual, "parts", Map.class).values().iterator().next();
            return ClientJvm.field(part, "lastFraction", Float.class);
        }

        /**
         * Puts the stack in the main hand and uses it on the centre of the given face: the hit is
         * the block centre moved half a block along face, so UP on 200,63,0 hits (200.5, 64.0,
         * 0.5).
         */
        private static void useOn(ServerPlayer user, ServerLevel level, ItemStack stack, BlockPos pos, Direction face) {
            user.setItemInHand(InteractionHand.MAIN_HAND, stack);
            user.gameMode.useItemOn(user, level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false));
        }

        /** Stone at pos and the item put on its top by the user; returns where the block stands. */
        private static BlockPos onStone(ServerPlayer user, ServerLevel level, Item item, BlockPos stone) {
            // The stone is set directly, then the item is placed by a use on its top face, so the
            // block lands one above.
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            useOn(user, level, new ItemStack(item), stone, Direction.UP);
            return stone.above();
        }
    }
}
