/*
 * Runs a client and a server in a separate JVM (through ClientJvm) and drives a real right click
 * with the mouse handler. First the user clicks from beyond reach, with the client's hit result
 * forced onto the burner, and the schedule must stay in hand with no runtime and no hat. Then the
 * user clicks from beside the train, and the blaze must take the schedule, the train must run it
 * and the client must see the hat. Hand.play prints one report line per case, and the test asserts
 * both lines.
 */
package com.rallarel.loconautics.content.schedule;

import static com.rallarel.loconautics.ScheduleFixtures.entry;
import static com.rallarel.loconautics.ScheduleFixtures.schedule;
import static com.rallarel.loconautics.ScheduleFixtures.scheduleItem;

import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.client.ConductorHats;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The client's user right-clicks the blaze burner of an assembled train with a schedule, and the blaze takes it, wearing the conductor's hat. */
class BlazeConductorClientTest {

    @Test
    void aScheduleClickedOnATrainsBlazeBurnerMakesTheBlazeItsConductor(@TempDir Path dir) throws Exception {
        // findings runs Hand's main in a fresh JVM working in dir and returns the lines it
        // reported.
        var report = ClientJvm.findings(dir, Hand.class);
        // Although the client hit result points at the burner, the server still refuses a click
        // from eight blocks away, so nothing changes.
        ClientJvm.assertReported(report, "from beyond reach: schedule in hand true, train runs it false, hat false");
        ClientJvm.assertReported(report, "beside the train: schedule in hand false, train runs it true, hat true");
    }

    static final class Hand {
        public static void main(String[] args) {
            ClientJvm.runAndExit(Hand::play);
        }

        private static void play() {
            // One process holds both the dedicated server and the client Minecraft instance; the
            // server is ticked by hand through server.tick.
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();

            // A cab heading east whose engine deck holds a blaze burner the user placed from its item, in front of the controller.
            ClientJvm.layTrack(level, 95, 125, 0);
            // The user stands beside the track at z 3.5 with yaw 180, facing north toward the rail
            // at z 0.
            ClientJvm.stand(user, 107.5, 64, 3.5, 180, 0);
            // One tick lets the new position take effect before the user places anything.
            server.tick(() -> true);
            BlockPos deck = new BlockPos(107, 66, 0);
            // Stone at (107, 66, 0) is the deck; a click on its top face puts the burner on it as
            // a player's placement would.
            level.setBlock(deck, Blocks.STONE.defaultBlockState(), 3);
            ItemStack burnerItem = AllBlocks.BLAZE_BURNER.asStack();
            user.setItemInHand(InteractionHand.MAIN_HAND, burnerItem);
            user.gameMode.useItemOn(user, level, burnerItem, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(deck).add(0, 0.5, 0), Direction.UP, deck, false));
            // The cab is built at x 110 facing east and takes in the deck and burner. After that
            // the burner lives in the car's sub-level, so it is looked up there.
            SableTrain train = Cabs.build(server, level, new BlockPos(110, 65, 0), Direction.EAST, user.getUUID(), "Blaze Local");
            ServerSubLevel sub = SableTrainSpawner.carBody(train);
            Cabs.linkSteering(train);
            BlockPos burner = SubLevelBlocks.find(sub, BlazeBurnerBlockEntity.class).getBlockPos();
            // worldOfBlock maps the burner's position inside the sub-level to world coordinates,
            // which is where the user must stand and look.
            Vector3d at = SubLevelData.worldOfBlock(sub, burner);
            Vec3 centre = new Vec3(at.x, at.y, at.z);
            // A schedule of two destination stops is put in the user's hand.
            user.setItemInHand(InteractionHand.MAIN_HAND, scheduleItem(schedule(
                    entry("create:destination", "Upton"), entry("create:destination", "Downton"))));
            // Two ticks let the client receive the assembled train and the held schedule before
            // any click.
            for (int i = 0; i < 2; i++) server.tick(() -> true);
            // The native GLFW window handle, which mouseHandler.onPress needs to take the press as
            // real input.
            long window = mc.getWindow().getWindow();

            // Eight blocks off, the crosshair put on the burner (as a client of longer reach would), the user right-clicks.
            ClientJvm.stand(user, at.x, 64, at.z + 8, 180, 0);
            ClientJvm.look(user, centre);
            server.tick(() -> true);
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(burner), Direction.SOUTH, burner, false);
            click(server, mc, window);
            report("from beyond reach", mc, user, train, burner);
            // Closes any menu the click may have opened, so the second click starts from the game
            // view.
            mc.player.closeContainer();

            // Beside the train, the user looks at the burner and right-clicks it.
            ClientJvm.stand(user, at.x, 64, at.z + 3, 180, 0);
            ClientJvm.look(user, centre);
            // A tick after moving lets the server see the new position before the click.
            server.tick(() -> true);
            click(server, mc, window);
            report("beside the train", mc, user, train, burner);
            server.stop();
        }

        /** A right click through the mouse, the server ticking on. */
        private static void click(DedicatedServer server, Minecraft mc, long window) {
            // Press and release are separate calls with a server tick between them, like a held
            // button; the two ticks after let the server handle the use and send the result back.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            for (int i = 0; i < 2; i++) server.tick(() -> true);
        }

        private static void report(String where, Minecraft mc, ServerPlayer user, SableTrain train, BlockPos burner) {
            // The hat is read from the client level's block entity, so the check shows the change
            // reached the client and not only the server.
            System.out.println(where + ": schedule in hand " + !user.getMainHandItem().isEmpty()
                    + ", train runs it " + (SableScheduleRuntime.get(train.id()) != null)
                    + ", hat " + ConductorHats.wearsHat(mc.level.getBlockEntity(burner)));
        }
    }
}
