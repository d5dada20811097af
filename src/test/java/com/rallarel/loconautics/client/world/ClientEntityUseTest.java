/*
 * Checks, in a JVM of its own, that a right-click from the real client on an entity reaches the
 * server as an interaction. Play lays a short Create track, builds a station set to assemble and a
 * bogey, assembles the train, and seats a FakePlayer in its carriage. It then puts a schedule in
 * the user's hand, forces the crosshair onto the conductor and presses the right button. The
 * single printed line needs both an emptied hand and a train schedule for the test to pass.
 */
package com.rallarel.loconautics.client.world;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.client.ClientJvm;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The client's user right-clicks an entity: the use goes to the server as the game's interact packets. */
class ClientEntityUseTest {

    /** The user right-clicks the conductor riding a Create train with a schedule in hand, and the train takes it. */
    @Test
    void aScheduleClickedOnACreateTrainsConductorGoesToTheTrain(@TempDir Path dir) throws Exception {
        List<String> report = ClientJvm.findings(dir, Play.class);
        ClientJvm.assertReported(report, "hand empty true, train schedule true");
    }

    /** Starts the server with the client's user, assembles a train with a conductor aboard and clicks them. */
    static final class Play {
        /**
         * The track's z row and the floor height. The station, the bogey and the user's spot are
         * all placed relative to these two.
         */
        private static final int Z = 10, Y = 64;

        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            ClientJvm.layTrack(level, 0, 40, Z);
            // One tick so the track exists before blocks are placed against it.
            server.tick(() -> true);
            // The station sits one block off the track at x 30, and the bogey sits one above the
            // floor on the track at x 20.
            BlockPos depotPos = new BlockPos(30, Y, Z + 1), bogey = new BlockPos(20, Y + 1, Z);
            // ASSEMBLING is set in the state the station is placed with.
            level.setBlockAndUpdate(depotPos, AllBlocks.TRACK_STATION.get().defaultBlockState().setValue(StationBlock.ASSEMBLING, true));
            CompoundTag target = new CompoundTag();
            // The offset (0, 0, -1) matches the one-block step from the station at Z + 1 back to
            // the track at Z.
            target.put("TargetTrack", NbtUtils.writeBlockPos(new BlockPos(0, 0, -1)));
            target.putBoolean("TargetDirection", true);
            level.getBlockEntity(depotPos).loadWithComponents(target, level.registryAccess());
            level.setBlockAndUpdate(bogey, AllBlocks.SMALL_BOGEY.get().defaultBlockState());
            level.setBlockAndUpdate(bogey.above(), Blocks.STONE.defaultBlockState());
            server.tick(() -> true);
            server.tick(() -> true);
            StationBlockEntity depot = (StationBlockEntity) level.getBlockEntity(depotPos);
            depot.assemble(UUID.randomUUID());
            // The train is found as the one whose current station is this depot. orElseThrow ends
            // the run if assembly made none.
            Train train = Create.RAILWAYS.trains.values().stream()
                    .filter(t -> depot.getStation().id.equals(t.currentStation)).findFirst().orElseThrow();
            server.tick(() -> true);
            server.tick(() -> true);
            // anyAvailableEntity returns the carriage entity that the two ticks above gave time to
            // appear.
            CarriageContraptionEntity carriage = train.carriages.getFirst().anyAvailableEntity();
            FakePlayer conductor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "conductor"));
            // The conductor is moved onto the carriage before being added and made to ride, with
            // the ride forced by the true argument.
            conductor.moveTo(carriage.getX(), carriage.getY(), carriage.getZ(), 0f, 0f);
            level.addFreshEntity(conductor);
            conductor.startRiding(carriage, true);

            // The user stands beside the conductor, schedule in hand, the crosshair on them, and clicks.
            ClientJvm.stand(user, conductor.getX(), Y + 1, Z + 2.5, 180f, 0f);
            // A schedule with a single entry, create:destination to Depot.
            user.setItemInHand(InteractionHand.MAIN_HAND, ScheduleFixtures.scheduleItem(
                    ScheduleFixtures.schedule(ScheduleFixtures.entry("create:destination", "Depot"))));
            // One tick so the client sees the conductor and the held schedule. mc.level.getEntity
            // below depends on it.
            server.tick(() -> true);
            Entity seen = mc.level.getEntity(conductor.getId());
            // The crosshair is set directly on the client's copy of the conductor, aimed one block
            // above its position, rather than worked out from the camera.
            mc.hitResult = new EntityHitResult(seen, seen.position().add(0, 1, 0));
            long window = mc.getWindow().getWindow();
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            // The server ticks between press and release so it handles the interaction while the
            // button is down.
            server.tick(() -> true);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            // An empty hand shows the schedule was used up, and a non-null runtime schedule shows
            // the train took it.
            System.out.println("hand empty " + user.getMainHandItem().isEmpty() + ", train schedule " + (train.runtime.schedule != null));
        }
    }
}
