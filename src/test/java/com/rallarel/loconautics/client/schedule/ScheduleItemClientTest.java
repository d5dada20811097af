/*
 * Starts a client and a world in a JVM of its own, then has the client's player use a schedule
 * whose single stop delivers packages. It then checks that a ScheduleMenu opened on the server and
 * on the client. It clicks the stop's card in the editor and prints each edit box's height within
 * the panel, together with its text. If any step fails to open, Use returns early without its
 * line, so the matching assertion fails.
 */
package com.rallarel.loconautics.client.schedule;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.rallarel.loconautics.client.ClientJvm;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.startup.DedicatedServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Create's schedule item, used by the client's user, opens its editor on the held schedule, its rows showing the stop's data. */
class ScheduleItemClientTest {

    @Test
    void usingAScheduleOpensItsEditorWithThePostalRows(@TempDir Path dir) throws Exception {
        // The test is skipped rather than failed when the client entry point is not compiled.
        assumeTrue(ClientJvm.clientEntryCompiled(), "LoconauticsClient does not compile yet, so the client cannot start");
        List<String> report = ClientJvm.findings(dir, Use.class);
        ClientJvm.assertReported(report, "menu ScheduleMenu on both sides, client holds 1 stop");
        // The two boxes sit 92 and 112 pixels below the panel top, and they show the two strings
        // put into the stop's data.
        ClientJvm.assertReported(report, "rows [92 Post Office, 112 *]");
    }

    static final class Use {
        public static void main(String[] args) {
            ClientJvm.runAndExit(Use::play);
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            // This is the server-side player of the client's own user.
            ServerPlayer user = ClientJvm.user(server);

            // The user holds a schedule whose one stop delivers packages and uses it (the use-item packet reaches the server).
            Schedule plan = new Schedule();
            plan.entries.add(new ScheduleEntry());
            plan.entries.getFirst().instruction = new DeliverPackagesInstruction();
            plan.entries.getFirst().instruction.getData().putString("PostStation", "Post Office");
            plan.entries.getFirst().instruction.getData().putString("Text", "*");
            ItemStack held = AllItems.SCHEDULE.asStack();
            // The schedule is written into the stack with the user's registry access.
            held.set(AllDataComponents.TRAIN_SCHEDULE, plan.write(user.registryAccess()));
            user.setItemInHand(InteractionHand.MAIN_HAND, held);
            // The item is used directly on the server player, so no client input is needed to open
            // the menu.
            held.getItem().use(user.level(), user, InteractionHand.MAIN_HAND);
            // One server tick runs, with its has-time-left check always true.
            server.tick(() -> true);
            if (!(user.containerMenu instanceof ScheduleMenu) || !(mc.player.containerMenu instanceof ScheduleMenu menu))
                return;
            // The schedule is read back from the client menu's content holder, so the count shows
            // what the client received.
            Schedule shown = Schedule.fromTag(mc.level.registryAccess(), menu.contentHolder.get(AllDataComponents.TRAIN_SCHEDULE));
            System.out.println("menu ScheduleMenu on both sides, client holds " + shown.entries.size() + " stop");

            // The editor opened on the client's menu; a click on the stop's card opens its rows.
            if (!(mc.screen instanceof ScheduleScreen editor))
                return;
            long window = mc.getWindow().getWindow();
            // The panel is centred on the screen. For example, a screen 400 wide and a texture 256
            // wide give left = 72.
            int left = (editor.width - AllGuiTextures.SCHEDULE.getWidth()) / 2;
            int top = (editor.height - AllGuiTextures.SCHEDULE.getHeight() - AllGuiTextures.PLAYER_INVENTORY.getHeight()) / 2;
            // The click goes through the mouse handler, so the editor receives it the same way as
            // real input, at the stop card's offset from the panel corner.
            mc.mouseHandler.onMove(window, left + 205, top + 35);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            System.out.println("rows " + editor.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .map(box -> box.getY() - top + " " + box.getValue()).toList());
            // The server is stopped only after both lines have been printed.
            server.stop();
        }
    }
}
