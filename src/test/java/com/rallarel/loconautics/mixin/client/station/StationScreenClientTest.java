/*
 * Drives a station end to end through real client input in a separate JVM. Play places a station
 * with its item, then opens its screen with a simulated right click. It clicks the new-train
 * button, then the assembly screen's Sable button with a bogey on the line. Last it reopens the
 * station screen, types into the train-name box and clicks the station-name box, which must rename
 * the train. Each step prints a report line that the test method checks, and the steps must run in
 * this order because each screen opens from the one before.
 */
package com.rallarel.loconautics.mixin.client.station;


import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.client.ClientJvm;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.WideIconButton;
import com.simibubi.create.foundation.gui.widget.IconButton;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The client's user sets up a station with the station item, opens its screen with a click, puts it
 * into assembly mode with the new-train button and assembles a Sable train with the assembly screen's
 * Sable button; then it types more of the parked train's name and clicks away from the box, which
 * renames the train. The client starts in a JVM of its own ({@link Play}), which reports one line a step.
 */
class StationScreenClientTest {

    @Test
    void aUserPutsAPlacedStationIntoAssemblyFromItsScreenAndAssemblesASableTrain(@TempDir Path dir) throws Exception {
        List<String> report = ClientJvm.report(dir, Play.class);
        // The expected lines follow the steps in order. "named [Train 1 Express]" means typing "
        // Express" after the default name and leaving the box was enough to rename the train.
        for (String line : List.of("bound true", "screen StationScreen", "assembling true screen AssemblyScreen", "trains 1 assembling false", "named [Train 1 Express]"))
            ClientJvm.assertReported(report, line);
    }

    static final class Play {
        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() throws ReflectiveOperationException {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            ClientJvm.layTrack(level, -10, 10, 6);
            server.tick(() -> true);

            // The station item on the track, looking east, then on the stone beside it.
            BlockPos station = new BlockPos(8, 64, 7);
            user.moveTo(6.5, 65, 9.5, -90, 0);
            // The station is placed as if the user used the station item, first on the track block
            // and then on the station position beside it.
            ClientJvm.placeStation(server, user, level, new BlockPos(8, 64, 6), station);
            StationBlockEntity placed = (StationBlockEntity) level.getBlockEntity(station);
            // "bound true" means placing the station gave its block entity a Station object.
            System.out.println("bound " + (placed.getStation() != null));

            // The client's copy of the station; a right click on it opens its screen.
            mc.level.setBlock(station, level.getBlockState(station), 3);
            // The client's level gets the same block and the block entity data from the server's
            // update tag right away, so the click below finds a loaded station on the client.
            mc.level.getBlockEntity(station).loadWithComponents(placed.getUpdateTag(level.registryAccess()), level.registryAccess());
            long window = mc.getWindow().getWindow();
            // An empty main hand makes the right click interact with the block rather than use an
            // item.
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The hit result is set by hand, so the mouse press targets the station without the
            // camera being aimed at it.
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(station), Direction.UP, station, false);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            // A press and a release make one full click. The tick after them lets the server
            // answer before the screen is read.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            server.tick(() -> true);
            System.out.println("screen " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()));

            // The only visible, active wide icon button on the station screen is clicked. The
            // report line then shows whether assembly mode was entered and the assembly screen
            // replaced the station screen.
            click(mc, window, b -> b instanceof WideIconButton && b.visible && b.active);
            System.out.println("assembling " + placed.isAssembling() + " screen " + mc.screen.getClass().getSimpleName());

            // A bogey with stone is set on the line at x 0 before the Sable button is clicked.
            TrainFixtures.bogeyWithStone(level, new BlockPos(0, 65, 6));
            click(mc, window, b -> b.getToolTip().stream().anyMatch(line -> line.getString().equals("Assemble as Sable Train")));
            server.tick(() -> true);
            // One registered train and a station no longer assembling show that the Sable button
            // assembled the train and left assembly mode.
            System.out.println("trains " + SableTrainRegistry.all().size() + " assembling " + placed.isAssembling());

            // Back on the station's screen, the user types more of the parked train's name and then
            // clicks the station's name box instead of pressing Enter.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(station), Direction.UP, station, false);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            // The station screen gets two ticks to open and fill its boxes with the parked train's
            // name.
            for (int t = 0; t < 2; t++) server.tick(() -> true);
            clickBox(mc, window, "trainNameBox");
            " Express".chars().forEach(c -> mc.keyboardHandler.charTyped(window, c, 0));
            server.tick(() -> true);
            // Clicking the other box moves focus away from the train-name box instead of pressing
            // Enter. The report then shows whether losing focus was enough to rename the train.
            clickBox(mc, window, "nameBox");
            for (int t = 0; t < 3; t++) server.tick(() -> true);
            System.out.println("named " + SableTrainRegistry.all().stream().map(SableTrain::name).toList());
        }

        private static void clickBox(Minecraft mc, long window, String field) throws ReflectiveOperationException {
            // The box is read by its field name through reflection, so a renamed field in the
            // screen breaks this helper.
            EditBox box = ClientJvm.field(mc.screen, field, EditBox.class);
            // The mouse is moved two pixels inside the box's top-left corner, so the click lands
            // on the box and not its border.
            mc.mouseHandler.onMove(window, box.getX() + 2, box.getY() + 2);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        }

        private static void click(Minecraft mc, long window, Predicate<IconButton> which) {
            // The button is found by the predicate, and the click lands one pixel inside its
            // top-left corner.
            IconButton button = ClientJvm.iconButton(which);
            mc.mouseHandler.onMove(window, button.getX() + 1, button.getY() + 1);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        }
    }
}
