/*
 * Drives Create's super glue through a real client in a separate JVM. The test method launches the
 * nested class's main in that JVM and compares the one line it prints. In that JVM a world starts
 * with track and a station, and a two-bogey carriage frame is built. The user's two right-clicks
 * go through the client's mouse handler to glue it. The station then assembles it, and the glue
 * box and resulting train are printed.
 */
package com.rallarel.loconautics.compat.create.glue;

import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.client.ClientJvm;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationEditPacket;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Create's super glue in the client's hand: two clicks glue a box, and a station assembles the carriage it holds. */
class SuperGlueClientTest {

    @Test
    void aCarriageGluedByTheUsersTwoClicksAssemblesOnBothBogeys(@TempDir Path dir) throws Exception {
        // The expected box spans x 10 to 15, y 65 to 68 and z 10 to 11. That covers the bogeys at
        // x 10 and 14, the deck at y 66 and the controls at y 67, one block deep.
        ClientJvm.assertReported(ClientJvm.findings(dir, Glue.class), "glue [AABB[10.0, 65.0, 10.0] -> [15.0, 68.0, 11.0]], carriages 1, on two bogeys true");
    }

    static final class Glue {
        /**
         * The work runs inside the client JVM's own harness, which exits the process when play
         * returns.
         */
        public static void main(String[] args) {
            ClientJvm.runAndExit(Glue::play);
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            ClientJvm.layTrack(level, 0, 40, 10);
            // The station is targeted on the track at x 35, ahead of the carriage built near x 10.
            BlockPos stationPos = TrainFixtures.target(level, new BlockPos(35, 64, 11), AllBlocks.TRACK_STATION.get().defaultBlockState());
            // Two ticks pass after the station is placed, before the user's packet addresses it.
            server.tick(() -> true);
            server.tick(() -> true);
            NetworkRegistry.deliver(true, new StationEditPacket(stationPos, true), user);
            // Two bogeys four blocks apart under a stone deck, the controls on its back end facing west.
            BlockPos back = new BlockPos(10, 65, 10);
            // Deck of five stone blocks at y 66, from x 10 to 14, resting on both bogeys.
            for (int x = 0; x <= 4; x++)
                level.setBlock(back.offset(x, 1, 0), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(back, AllBlocks.SMALL_BOGEY.getDefaultState(), 3);
            level.setBlock(back.offset(4, 0, 0), AllBlocks.SMALL_BOGEY.getDefaultState(), 3);
            // The controls sit on the deck above the back bogey, so they and the far bogey are
            // opposite corners of the box.
            level.setBlock(back.above(2), AllBlocks.TRAIN_CONTROLS.getDefaultState().setValue(ControlsBlock.FACING, Direction.WEST), 3);

            // The user, glue in hand, right-clicks the controls, then the far bogey.
            ClientJvm.stand(user, 12.5, 65, 13.5, 180f, 30f);
            // The glue goes into the main hand, the hand a right-click uses.
            user.setItemInHand(InteractionHand.MAIN_HAND, AllItems.SUPER_GLUE.asStack());
            // One tick passes between arming the hand and the first click.
            server.tick(() -> true);
            // The native window handle the mouse handler's press events expect.
            long window = mc.getWindow().getWindow();
            // First click on the controls, second on the far bogey; the two clicks mark the glue
            // area's opposite corners.
            for (BlockPos corner : new BlockPos[] {back.above(2), back.offset(4, 0, 0)}) {
                // The hit result is set directly, so the click lands on the corner block without
                // turning the camera.
                mc.hitResult = new BlockHitResult(Vec3.atCenterOf(corner), Direction.SOUTH, corner, false);
                // Press, one server tick, release: the server handles the click before the button
                // comes up.
                mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
                server.tick(() -> true);
                mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            }
            // Collects every glue entity within eight blocks of the back bogey and prints their
            // boxes; none would print an empty list.
            String glue = level.getEntitiesOfClass(SuperGlueEntity.class, new AABB(back).inflate(8)).stream()
                .map(SuperGlueEntity::getBoundingBox).toList().toString();

            // Asks the station to assemble, as if the user pressed its assemble button.
            NetworkRegistry.deliver(true, StationEditPacket.tryAssemble(stationPos), user);
            StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(stationPos);
            // The assembled train is the one standing at this station; it is null if assembly
            // failed.
            Train train = Create.RAILWAYS.trains.values().stream()
                .filter(t -> station.getStation().getId().equals(t.currentStation)).findFirst().orElse(null);
            // The line the outer test matches. A failed assembly prints "carriages 0, on two
            // bogeys false" instead of failing inside this JVM.
            System.out.println("glue " + glue + ", carriages " + (train == null ? 0 : train.carriages.size())
                + ", on two bogeys " + (train != null && train.carriages.getFirst().isOnTwoBogeys()));
        }
    }
}
