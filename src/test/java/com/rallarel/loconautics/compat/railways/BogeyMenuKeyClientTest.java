/*
 * Checks a client-side key binding in a JVM of its own. The test method has ClientJvm run the
 * nested Client class, collects what it prints, and expects two exact report lines. Client starts
 * a world, gives the user a steel cable, ticks the server once, taps Left Alt and prints whether
 * Railways' menu is open. It then repeats the same steps with the mod's bogey item. The menu flag
 * is read by reflection from a static field of BogeyMenuEventsHandler, so that field's name is
 * part of what the test relies on.
 */
package com.rallarel.loconautics.compat.railways;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuEventsHandler;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.startup.DedicatedServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Left Alt with the mod's bogey item in hand opens Railways' bogey menu, on a client started in a JVM of its own. */
class BogeyMenuKeyClientTest {
    @Test
    void leftAltWithTheModsBogeyInHandOpensTheBogeyMenu(@TempDir Path dir) throws Exception {
        // When clientEntryCompiled returns false, assumeTrue marks the test as skipped instead of
        // failed.
        assumeTrue(ClientJvm.clientEntryCompiled(), "LoconauticsClient does not compile yet, so the client cannot start");
        List<String> report = ClientJvm.findings(dir, Client.class);
        // Each expected line is the exact text Client prints: the label followed by the boolean
        // from menuOpen.
        ClientJvm.assertReported(report, "menu open with a steel cable false");
        ClientJvm.assertReported(report, "menu open with a bogey true");
    }

    static final class Client {
        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> run());
        }

        private static void run() throws ReflectiveOperationException {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            long window = mc.getWindow().getWindow();
            user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.STEEL_CABLE.get()));
            // One server tick runs after each change of hand item and before the key tap.
            server.tick(() -> true);
            leftAlt(mc, window);
            System.out.println("menu open with a steel cable " + menuOpen());
            user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.BOGEY.get()));
            server.tick(() -> true);
            leftAlt(mc, window);
            System.out.println("menu open with a bogey " + menuOpen());
            server.stop();
        }

        private static void leftAlt(Minecraft mc, long window) {
            // A press followed by a release on the same window, with scancode and modifiers both
            // 0, makes one tap of the key.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_RELEASE, 0);
        }

        /** Whether the menu is open: Railways keeps it to itself. */
        private static boolean menuOpen() throws ReflectiveOperationException {
            Field open = BogeyMenuEventsHandler.class.getDeclaredField("menuOpen");
            open.setAccessible(true);
            // getBoolean(null) reads a static field; it throws if menuOpen is not a static
            // boolean.
            return open.getBoolean(null);
        }
    }
}
