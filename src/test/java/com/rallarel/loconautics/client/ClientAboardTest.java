/*
 * Starts a client in a separate JVM once for the whole class, keeps the lines it prints in report,
 * and has each test assert that one expected finding is among them. Play.main hands play to
 * ClientJvm.runAndExit; play builds three scenes in order on one overworld, at x 600, 800 and
 * 1000, prints one line after each and stops the server at the end. Each scene moves the user,
 * changes the world on the server, then ticks so the client catches up before reading client
 * state: the hit result, render buffer vertex counts, the outliner or a whistle's sound instance.
 * The strings in the test methods must match play's printed text exactly.
 */
package com.rallarel.loconautics.client;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.analogcontroller.TrainHorn;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleSoundInstance;
import com.simibubi.create.content.equipment.hats.EntityHats;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client aboard Sable cars and around them: a player at a car's controls drawn in the frame
 * with the conductor's hat, the crosshair resting on a block of a car, and a whistle's sound. The
 * client runs in a JVM of its own ({@link Play}), which prints one line a finding; each scene
 * stands far from the others.
 */
class ClientAboardTest {
    /**
     * Shared by every test; it is filled once in start, so all assertions search the output of the
     * same run.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // ClientJvm.findings gets a fresh temporary directory from JUnit and the Play class, and
        // its returned lines are what every assertion searches.
        report = ClientJvm.findings(dir, Play.class);
    }

    /**
     * Another player seated at a car's cab controller is drawn wearing the conductor's hat (standing
     * up, without it), and the crosshair finds them aboard.
     */
    @Test
    void aPlayerAtACarsControlsIsDrawnWithTheConductorsHat() {
        // This text must equal play's println exactly, including each of the three booleans;
        // changing either wording breaks the match.
        ClientJvm.assertReported(report, "player at the controls wears the conductor's hat true, its vertices drawn true, under the crosshair true");
    }

    /** The crosshair rests on a rope connector aboard a car, and the held cable's preview ends at it. */
    @Test
    void theCablePreviewFollowsTheCrosshairOntoACar() {
        ClientJvm.assertReported(report, "crosshair on the car's connector true, preview ends at it true");
    }

    /** A whistle the server sounds at half strength plays, its sound ticking at the capped volume; at full strength, uncapped. */
    @Test
    void aWhistleSoundedAtHalfStrengthPlaysCapped() {
        // 0.60 and 1.00 are the two String.format("%.2f") results in play; a missing sound prints
        // none and fails the match.
        ClientJvm.assertReported(report, "whistle playing true, volume 0.60, at full strength 1.00");
    }

    /**
     * Its main only hands play to ClientJvm.runAndExit; every finding comes from play's println
     * calls.
     */
    static final class Play {
        public static void main(String[] args) {
            ClientJvm.runAndExit(Play::play);
        }

        private static void play() throws Exception {
            // The server and the client's Minecraft instance share this JVM, so the client state
            // read below through mc reflects what the server ticks send.
            DedicatedServer server = ClientJvm.startWorld();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            Minecraft mc = Minecraft.getInstance();

            // A car at x 600 whose cab controller faces south; a conductor sits on a seat in front of it.
            ClientJvm.layTrack(level, 590, 610, 0);
            ClientJvm.stand(user, 600.5, 64, 3.5, 180, 20);
            // One tick after moving the user, so the move takes effect before the car is built.
            server.tick(() -> true);
            ClientJvm.Car cab = ClientJvm.car(level, new BlockPos(600, 65, 0), BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(),
                    AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState().setValue(AnalogControllerBlock.FACING, Direction.SOUTH));
            // The controller is looked up from the car's sub-level rather than assumed from the
            // placement position, and the seat goes one block south of it, in front of the
            // south-facing controller.
            BlockPos controller = SubLevelBlocks.find(cab.sub(), AnalogControllerBlockEntity.class).getBlockPos();
            SeatEntity seat = new SeatEntity(level, controller.relative(Direction.SOUTH));
            level.addFreshEntity(seat);
            FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
            conductor.moveTo(seat.getX(), seat.getY(), seat.getZ(), 0, 0);
            level.addFreshEntity(conductor);
            // Force true skips the usual checks on whether the rider may mount, so the fake player
            // always sits.
            conductor.startRiding(seat, true);
            // Three ticks let the seating reach the client before the seated entity is fetched
            // from mc.level by the same id.
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            LivingEntity seated = (LivingEntity) mc.level.getEntity(conductor.getId());
            // The seated player's coordinates are in the car's sub-level frame; worldOf maps a
            // point one block above them into world coordinates so look can aim at it.
            Vector3d chest = SubLevelData.worldOf(cab.sub(), new Vector3d(seated.getX(), seated.getY() + 1, seated.getZ()));
            ClientJvm.look(user, new Vec3(chest.x, chest.y, chest.z));
            server.tick(() -> true);
            // True only when the crosshair hit is an entity hit on this very client entity,
            // compared by identity.
            boolean picked = mc.hitResult instanceof EntityHitResult hit && hit.getEntity() == seated;
            PartialModel hat = EntityHats.getHatFor(seated);
            // Cutout-mipped vertices drawn while seated; the same count after dismounting and two
            // ticks must drop by exactly the hat model's vertices, for example 48 for a hat of 12
            // quads.
            int withHat = drawn(RenderType.cutoutMipped());
            conductor.stopRiding();
            for (int i = 0; i < 2; i++) server.tick(() -> true);
            int without = drawn(RenderType.cutoutMipped());
            // The hat must be the very PartialModel conductorsHat picks from the conductor's UUID
            // low bits, compared by reference.
            System.out.println("player at the controls wears the conductor's hat "
                    + (hat == LoconauticsPartialModels.conductorsHat(conductor.getUUID().getLeastSignificantBits()))
                    + ", its vertices drawn " + (withHat - without == vertices(hat)) + ", under the crosshair " + picked);
            // Removed so neither takes part in the later scenes.
            conductor.discard();
            seat.discard();

            // A car at x 800 with a rope connector on top; a cable held from a connector on the ground, the user looks at the car's.
            ClientJvm.layTrack(level, 790, 810, 0);
            ClientJvm.stand(user, 800.5, 64, 4.5, 180, 0);
            server.tick(() -> true);
            // Ground connector three blocks west of the car and beside the user, recorded below as
            // the cable's first connection.
            BlockPos ground = new BlockPos(797, 64, 3);
            level.setBlockAndUpdate(ground, SimBlocks.ROPE_CONNECTOR.getDefaultState());
            ClientJvm.Car rope = ClientJvm.car(level, new BlockPos(800, 65, 0), BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(),
                    SimBlocks.ROPE_CONNECTOR.getDefaultState());
            BlockPos aboard = SubLevelBlocks.find(rope.sub(), RopeConnectorBlockEntity.class).getBlockPos();
            ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get());
            // With a first connection stored, the held cable is half laid, and its preview runs
            // from the ground connector to whatever the crosshair picks.
            cable.set(SteelCableItem.firstConnection(), ground);
            user.setItemInHand(InteractionHand.MAIN_HAND, cable);
            // The client player's hand is set directly with a copy, so both sides hold the same
            // cable without sharing one stack object.
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, cable.copy());
            // The connector's block centre in world coordinates is both the look target and the
            // point the preview's end box must centre on, within 1e-3.
            Vector3d centre = SubLevelData.worldOfBlock(rope.sub(), aboard);
            ClientJvm.look(user, new Vec3(centre.x, centre.y, centre.z));
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            boolean onIt = mc.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(aboard);
            // The outline under this key is the preview's end box; null when no preview was drawn,
            // which prints false.
            AABB end = outline("SteelCableSecondPoint");
            System.out.println("crosshair on the car's connector " + onIt + ", preview ends at it "
                    + (end != null && end.getCenter().distanceTo(new Vec3(centre.x, centre.y, centre.z)) < 1e-3));
            // Both hands emptied so no cable preview carries into the whistle scene.
            user.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            // A whistle standing on stone at x 1000, sounded by the server at half strength.
            ClientJvm.stand(user, 1000.5, 64, 4.5, 180, 0);
            BlockPos whistle = new BlockPos(1000, 64, 0);
            level.setBlockAndUpdate(whistle.below(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(whistle, AllBlocks.STEAM_WHISTLE.getDefaultState().setValue(WhistleBlock.WALL, false));
            server.tick(() -> true);
            // Sounded at strength 0.5; after three ticks the sound instance is read by reflection
            // from the client whistle's block entity.
            TrainHorn.blow(level, whistle, true, 0.5f);
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            WhistleSoundInstance sound = ClientJvm.field(mc.level.getBlockEntity(whistle), "soundInstance", WhistleSoundInstance.class);
            // Captured as text now, because the same instance is read again after the
            // full-strength blow.
            String half = sound == null ? "none" : String.format("%.2f", sound.getVolume());
            TrainHorn.blow(level, whistle, true, 1f);
            for (int i = 0; i < 2; i++) server.tick(() -> true);
            // isActive is checked only after the second blow, so true means the same instance kept
            // playing through the change of strength.
            System.out.println("whistle playing " + (sound != null && mc.getSoundManager().isActive(sound)) + ", volume " + half
                    + ", at full strength " + (sound == null ? "none" : String.format("%.2f", sound.getVolume())));
            server.stop();
        }

        /** The vertices of the render type the last frame drew. */
        private static int drawn(RenderType type) {
            // The count the buffer source kept for this render type, or 0 when the type drew
            // nothing.
            return Minecraft.getInstance().renderBuffers().bufferSource().drawn().getOrDefault(type, 0);
        }

        /** The vertices of a partial model's quads, four a quad. */
        private static int vertices(PartialModel model) {
            RandomSource random = RandomSource.create();
            // Unculled quads (null side) plus the quads for each of the six sides make up the
            // whole model; air is passed as the block state.
            int quads = model.get().getQuads(Blocks.AIR.defaultBlockState(), null, random).size();
            for (Direction side : Direction.values()) quads += model.get().getQuads(Blocks.AIR.defaultBlockState(), side, random).size();
            return quads * 4;
        }

        /** The box of the outline kept under the key, or null. */
        private static AABB outline(String key) throws ReflectiveOperationException {
            // Reads the Outliner's outlines map and then the entry's shape field by reflection; an
            // absent key gives null.
            Object params = ClientJvm.field(Outliner.getInstance(), "outlines", Map.class).get(key);
            return params == null ? null : ClientJvm.field(params, "shape", AABB.class);
        }
    }
}
