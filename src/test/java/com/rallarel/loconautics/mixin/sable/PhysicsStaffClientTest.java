/*
 * Runs a real client in a JVM of its own: the test starts Play there, collects the lines it prints
 * and asserts the two expected lines appear. Play starts a world, makes a one-block body, gives
 * the staff to the server's user and a copy to the client's player, holds left shift and
 * right-clicks the body's plot block twice. After every input the server is ticked, so the packet
 * the client sent is handled before the lock state is read and printed.
 */
package com.rallarel.loconautics.mixin.sable;

import com.rallarel.loconautics.client.ClientJvm;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.index.SimItems;
import java.nio.file.Path;
import java.util.List;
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

/**
 * The client's user, sneaking, right-clicks a body with the physics staff: the staff's packet locks
 * the body on the server and it is held still; a second click frees it. The client starts in a JVM
 * of its own ({@link Play}), which reports one line a step.
 */
class PhysicsStaffClientTest {

    @Test
    void aSneakingUseOfTheStaffOnABodyLocksItAndASecondFreesIt(@TempDir Path dir) throws Exception {
        // The report is the lines Play printed to standard output.
        List<String> report = ClientJvm.report(dir, Play.class);
        // Each expected line must match the printed text exactly, spacing included.
        for (String line : List.of("locked true held true", "locked false"))
            ClientJvm.assertReported(report, line);
    }

    static final class Play {
        public static void main(String[] args) {
            // runAndExit wraps play so the JVM ends once it has run.
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            BlockPos block = new BlockPos(3, 70, 3);
            level.setBlock(block, Blocks.STONE.defaultBlockState(), 3);
            // The box is the single block, so the stone becomes a one-block body.
            ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(level, block, List.of(block),
                    new BoundingBox3i(3, 70, 3, 3, 70, 3));
            // After assembly the block lives at the plot's centre, which is where the client must
            // click.
            BlockPos plot = body.getPlot().getCenterBlock();
            // One tick so the new body is in place before the staff is handed out.
            server.tick(() -> true);

            ItemStack staff = SimItems.PHYSICS_STAFF.asStack();
            user.setItemInHand(InteractionHand.MAIN_HAND, staff);
            // The client's player holds its own copy, so the two hands do not share one stack.
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, staff.copy());
            long window = mc.getWindow().getWindow();
            // Pressing left shift makes the client's player sneak; the tick after lets the server
            // see it before the click.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            rightClick(mc, window, server, plot);

            // a locked body does not move when pushed
            Vector3d before = new Vector3d(body.logicalPose().position());
            // A push of 5 along x; a locked body keeps its position within 1.0e-6 through the tick
            // that follows.
            SubLevelContainer.getContainer(level).physicsSystem().getPipeline().addLinearAndAngularVelocity(body, new Vector3d(5, 0, 0), new Vector3d());
            server.tick(() -> true);
            System.out.println("locked " + PhysicsStaffServerHandler.get(level).isLocked(body)
                    + " held " + (body.logicalPose().position().distance(before) < 1.0e-6));

            // The second sneaking click frees the body, so the last line reports false.
            rightClick(mc, window, server, plot);
            System.out.println("locked " + PhysicsStaffServerHandler.get(level).isLocked(body));
        }

        private static void rightClick(Minecraft mc, long window, DedicatedServer server, BlockPos on) {
            // Setting the hit result aims the click at the block's top face without moving the
            // camera.
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false);
            // A press then a release is one full right-click as the mouse handler sees it.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            // One tick so the packet from the click is handled on the server.
            server.tick(() -> true);
        }
    }
}
