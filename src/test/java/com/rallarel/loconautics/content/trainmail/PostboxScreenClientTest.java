/*
 * Runs a postbox interaction in a separate client JVM: the test method starts Address there and
 * compares the one line it prints with the expected report. Address builds a white postbox holding
 * a package and stands the user facing it. It simulates a right click through the mouse handler
 * and prints the menu's slot count and whether slot 0 holds a package. It then types an address,
 * presses escape, and prints whether the screen closed and what address filter the box now has.
 * Any step that goes wrong leaves the printed line short or different, so the single assertion
 * fails.
 */
package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.client.ClientJvm;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.packagePort.PackagePortMenu;
import com.simibubi.create.content.logistics.packagePort.PackagePortScreen;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DedicatedServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The client's user right-clicks a postbox: its menu opens with its slots, and the address typed in its screen reaches the server. */
class PostboxScreenClientTest {

    @Test
    void thePostboxsScreenShowsItsSlotsAndSetsItsAddress(@TempDir Path dir) throws Exception {
        // The expected string is exactly what play prints: the slot count and first slot come from
        // the opened menu, the closed flag and address from after escape.
        ClientJvm.assertReported(ClientJvm.findings(dir, Address.class), "slots 54, first holds true, closed true, address Harbour");
    }

    static final class Address {
        public static void main(String[] args) {
            ClientJvm.runAndExit(Address::play);
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            BlockPos pos = new BlockPos(2, 64, 0);
            level.setBlockAndUpdate(pos, AllBlocks.PACKAGE_POSTBOXES.get(DyeColor.WHITE).getDefaultState());
            PostboxBlockEntity box = (PostboxBlockEntity) level.getBlockEntity(pos);
            box.inventory.setStackInSlot(0, AllItems.PACKAGE.asStack());
            ClientJvm.stand(user, 2.5, 64, 2.5, 180f, 0f);
            server.tick(() -> true);

            long window = mc.getWindow().getWindow();
            // The hit result is set by hand, so the click targets the postbox's south face without
            // relying on a ray trace from the player's view.
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            // A server tick between press and release lets the server handle the use and open the
            // menu before either side is checked.
            server.tick(() -> true);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            // Both the client screen and the server-side menu must be open; otherwise nothing is
            // printed, and the report check fails.
            if (!(mc.screen instanceof PackagePortScreen) || !(user.containerMenu instanceof PackagePortMenu))
                return;
            PackagePortMenu menu = (PackagePortMenu) mc.player.containerMenu;
            System.out.print("slots " + menu.slots.size() + ", first holds " + AllItems.PACKAGE.isIn(menu.slots.get(0).getItem()));

            // The user types the address in the screen's box and closes it.
            "Harbour".chars().forEach(c -> mc.keyboardHandler.charTyped(window, c, 0));
            // Escape closes the screen, which is the point at which the typed address is expected
            // to have reached the server; the box read below is the server's block entity.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
            System.out.println(", closed " + (mc.screen == null) + ", address " + box.addressFilter);
        }
    }
}
