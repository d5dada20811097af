package com.rallarel.loconautics.content.grab;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.grab.GrabbableActor;
import com.rallarel.loconautics.common.strand.StrandKnotPicker;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlock;
import com.rallarel.loconautics.content.screwlink.ScrewLinkGrabClient;
import com.rallarel.loconautics.network.packets.attachment.GrabDragPacket;
import com.rallarel.loconautics.network.packets.attachment.GrabStopPacket;
import com.rallarel.loconautics.network.packets.attachment.GrabUndockPacket;
import com.rallarel.loconautics.network.packets.attachment.StrandHookGrabPacket;
import com.rallarel.loconautics.network.packets.attachment.StrandKnotGrabPacket;
import com.mojang.blaze3d.platform.InputConstants;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side driver for grabbing. An empty-handed use click grabs, in order: a tie-strand knot (while
 * sneaking), a screw-link rope hook, or a {@link GrabbableActor} block on a sub-level. The next use click
 * releases the grab. While held, scrolling changes the grab range and holding {@link #ROTATE_MODE} turns
 * the grabbed object with the mouse instead of the camera.
 */
public final class GrabClientHandler {

    /**
     * Grab range is kept between 1 and 5 blocks by clampRange.
     */
    private static final float MIN_GRAB_DISTANCE = 1.0f;
    private static final float MAX_GRAB_DISTANCE = 5.0f;

    /**
     * Held to turn the grabbed object with the mouse. Bound to Tab by default.
     */
    public static final KeyMapping ROTATE_MODE = new KeyMapping("key.loconautics.grab_rotate",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_TAB, "key.categories.loconautics");

    /**
     * Degrees of object rotation per degree of mouse turn.
     */
    private static final double ROTATE_SENSITIVITY = 0.35;

    /**
     * The mouse sensitivity at which vanilla's turn factor (0.6 * sens + 0.2)^3 becomes exactly zero.
     */
    private static final double SENSITIVITY_THAT_ZEROES_THE_TURN = -1.0 / 3.0;

    /**
     * A block grab is grabSub together with grabLocalPos. Both are set and cleared together.
     */
    @Nullable private static UUID grabSub;

    /**
     * The grabbed strand when the held grab is a screw-link rope hook rather than a contraption block. Mutually
     * exclusive with {@link #grabSub} (and with {@link #grabKnotStrand}).
     */
    @Nullable private static UUID grabStrand;

    /**
     * The grabbed strand when the held grab is a tie-strand knot, identified by {@link #grabKnotIndex}
     * rather than a contraption block or a hook. Mutually exclusive with {@link #grabSub} / {@link #grabStrand}.
     */
    @Nullable private static UUID grabKnotStrand;
    /**
     * Meaningful only while grabKnotStrand is set.
     */
    private static int grabKnotIndex;

    @Nullable private static BlockPos grabLocalPos;
    private static float range;

    private static boolean rotating;
    /**
     * Set once the grabbed block has been seen unpowered. A later powered reading then drops the
     * grab.
     */
    private static boolean sawFree;
    /**
     * Orientation sent to the server with each update. Starts at the sub-level's pose for blocks
     * and at identity for hooks.
     */
    private static final org.joml.Quaterniond grabOrientation = new org.joml.Quaterniond();
    /**
     * Player yaw at the last followCamera call. The difference from it drives the orientation.
     */
    private static float orientationYaw;

    private GrabClientHandler() {
    }

    public static boolean grabbing() {
        return grabSub != null || grabStrand != null || grabKnotStrand != null;
    }

    /**
     * Whether held turn input drives the grabbed object's orientation. Knots never turn.
     */
    public static boolean canRotate() {
        return grabbing() && grabKnotStrand == null;
    }

    /**
     * The strand a held hook came from, or null when the held grab is not a hook.
     */
    @Nullable
    public static UUID grabbedStrand() {
        return grabStrand;
    }

    /**
     * The world-space point a held grab is latched to: the knot position, the hook position, or the centre of
     * the grabbed block under the sub-level's render pose. Null when nothing is held or the sub-level isn't loaded.
     */
    @Nullable
    public static Vec3 grabAnchorWorld(float partialTick) {
        if (grabKnotStrand != null)
            return StrandKnotPicker.knotPosition(grabKnotStrand, grabKnotIndex, partialTick);
        if (grabStrand != null) return ScrewLinkGrabClient.hookPosition(grabStrand, partialTick);
        var mc = Minecraft.getInstance();
        if (grabSub == null || grabLocalPos == null || mc.level == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        SubLevel sub = container == null ? null : container.getSubLevel(grabSub);
        if (!(sub instanceof ClientSubLevel client)) return null;
        // Uses the render pose at partialTick so the anchor moves smoothly between ticks. Grab
        // start uses the logical pose instead.
        Vector3d w = client.renderPose(partialTick).transformPosition(new Vector3d(
                grabLocalPos.getX() + 0.5, grabLocalPos.getY() + 0.5, grabLocalPos.getZ() + 0.5));
        return new Vec3(w.x, w.y, w.z);
    }

    /**
     * Starts or stops a grab on an empty-handed use click.
     */
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || mc.level == null || player.isSpectator()) return;
        // While a grab is held, any use click releases it, whatever is in hand, and vanilla use is
        // cancelled.
        if (grabbing()) {
            stopGrabbing();
            event.setCanceled(true);
            return;
        }
        // Grabbing needs both hands empty. Otherwise vanilla use goes ahead.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) return;

        // While sneaking, a tie-strand knot is picked before a hook or block.
        if (player.isSecondaryUseActive()) {
            StrandKnotPicker.Knot knot = StrandKnotPicker.pick();
            if (knot != null) {
                startKnotGrab(knot);
                event.setCanceled(true);
                return;
            }
        }

        // A screw-link rope hook takes precedence over a contraption block: latch the strand rather than
        // the block under the cursor.
        UUID hookStrand = ScrewLinkGrabClient.pickHook();
        if (hookStrand != null) {
            startHookGrab(player, hookStrand);
            event.setCanceled(true);
            return;
        }
        // On a miss or an entity hit the event is left uncancelled.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos hitPos = hit.getBlockPos();
        SubLevel sub = Sable.HELPER.getContaining(mc.level, hitPos);
        if (sub == null || !(sub.getLevel().getBlockEntity(hitPos) instanceof GrabbableActor)) return;

        Vector3d grabCenterWorld = sub.logicalPose().transformPosition(
                new Vector3d(hitPos.getX() + 0.5, hitPos.getY() + 0.5, hitPos.getZ() + 0.5), new Vector3d());
        double reach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE).getValue();
        double dist = player.getEyePosition().distanceTo(
                new Vec3(grabCenterWorld.x, grabCenterWorld.y, grabCenterWorld.z));

        grabSub = sub.getUniqueId();
        grabLocalPos = hitPos;
        // Example: distance 3.2 and reach 4.5 give 3.2. Distance 0.4 is raised to the 1-block
        // minimum.
        range = clampRange((float) Math.min(dist, Math.min(MAX_GRAB_DISTANCE, reach)));
        rotating = false;
        sawFree = false;
        grabOrientation.set(sub.logicalPose().orientation());
        orientationYaw = player.getYRot();

        LoconauticsConstants.LOGGER.info("[undockdbg] client grab pos={} powered={}", hitPos, isPowered(sub, hitPos));
        // A powered block is undocked instead of dragged. This path skips sendUpdate, so the yaw
        // baseline isn't advanced here.
        if (isPowered(sub, hitPos)) {
            PacketDistributor.sendToServer(new GrabUndockPacket(grabSub, grabLocalPos, range));
        } else {
            sendUpdate();
        }
        event.setCanceled(true);
    }

    private static boolean isPowered(SubLevel sub, BlockPos pos) {
        BlockState state = sub.getLevel().getBlockState(pos);
        return state.hasProperty(HoseNozzleBlock.POWERED) && state.getValue(HoseNozzleBlock.POWERED);
    }

    /**
     * Ends the grab when its target is gone, and drops a block grab locally once the block has been seen
     * unpowered and then powered again.
     */
    public static void tick() {
        if (!grabbing()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            reset();
            return;
        }
        if (grabKnotStrand != null) { // end when the knot no longer exists on its strand
            // The grab holds only while a knot follows the held one. Index 2 needs a count of at
            // least 4.
            if (StrandKnotPicker.knotCount(grabKnotStrand) <= grabKnotIndex + 1) stopGrabbing();
            return;
        }
        if (grabStrand != null) { // end when the synced strand has gone on the client
            // The strand is gone, so the grab is cleared locally without a stop packet. A vanished
            // sub-level, by contrast, still sends one.
            if (!ScrewLinkGrabClient.stillLoaded(grabStrand)) reset();
            return;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container == null || container.getSubLevel(grabSub) == null) {
            // The grabbed sub-level is gone: stop the grab.
            stopGrabbing();
            return;
        }
        SubLevel sub = container.getSubLevel(grabSub);
        boolean captured = grabLocalPos != null && isPowered(sub, grabLocalPos);
        // Order matters: an unpowered reading must come first. A block powered from the start
        // keeps the grab.
        if (!captured) sawFree = true;
        else if (sawFree) reset();
    }

    /**
     * Scrolling changes the grab range within its limits.
     */
    public static boolean onScroll(double deltaY) {
        if (!grabbing()) return false;
        // Each unit of scroll moves the range by one block, within the limits.
        range = clampRange((float) (range + deltaY));
        sendUpdate();
        return true;
    }

    /**
     * Computes the vanilla mouse turn and, while it is used to rotate the grabbed object, zeroes the camera turn.
     */
    public static void onCalculateTurn(net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null) return;
        // Vanilla turn factor. Sensitivity 0.5 gives 0.5, cubed 0.125, times 8 is 1.0 per unit of
        // mouse velocity.
        double sensitivity = event.getMouseSensitivity() * 0.6 + 0.2;
        double scale = sensitivity * sensitivity * sensitivity;
        boolean scoping = !event.getCinematicCameraEnabled()
                && mc.options.getCameraType().isFirstPerson()
                && player.isScoping();
        // While scoping in first person without cinematic camera, the unscaled factor applies, as
        // in vanilla.
        double trueScale = scoping ? scale : scale * 8.0;
        int invert = mc.options.invertYMouse().get() ? -1 : 1;

        double yaw = mc.mouseHandler.getXVelocity() * trueScale;
        double pitch = mc.mouseHandler.getYVelocity() * trueScale * invert;

        // When the motion isn't consumed the event is untouched and the camera turns normally.
        if (!onMouseTurn(yaw, pitch)) return;

        event.setMouseSensitivity(SENSITIVITY_THAT_ZEROES_THE_TURN);
        // Cinematic smoothing is switched off too, so no smoothed motion turns the camera while
        // rotating.
        event.setCinematicCameraEnabled(false);
    }

    /**
     * Turns the held object by a mouse motion while the rotate key is held: yaw about world up, pitch about the
     * horizontal axis across the player's view. Returns whether the motion was consumed.
     */
    public static boolean onMouseTurn(double yaw, double pitch) {
        if (!grabbing() || grabKnotStrand != null) return false; // a knot has nothing to turn
        var player = Minecraft.getInstance().player;
        if (player == null) return false;
        // Only the first motion after release sends an update, with rotating false.
        if (!ROTATE_MODE.isDown()) {
            // Released mid-turn: tell the server rotation has ended.
            if (rotating) {
                rotating = false;
                sendUpdate();
            }
            return false;
        }
        // Yaw offset by 90 degrees at zero pitch gives a horizontal axis across the view, used for
        // pitch.
        Vec3 facing = player.calculateViewVector(0.0f, player.getYRot() - 90.0f);
        // rotateLocalY pre-multiplies, so yaw turns about world up, not the object's own axis.
        grabOrientation.rotateLocalY(Math.toRadians(yaw) * ROTATE_SENSITIVITY);
        org.joml.Quaterniond dp = new org.joml.Quaterniond(new org.joml.AxisAngle4d(
                Math.toRadians(-pitch) * ROTATE_SENSITIVITY, facing.x, facing.y, facing.z));
        grabOrientation.premul(dp);
        rotating = true;
        sendUpdate();
        return true;
    }

    private static void startKnotGrab(StrandKnotPicker.Knot knot) {
        grabKnotStrand = knot.strand();
        grabKnotIndex = knot.index();
        grabStrand = null;
        grabSub = null;
        grabLocalPos = null;
        rotating = false;
        sawFree = false;
        // A knot starts at its picked distance, kept within the range limits.
        range = clampRange((float) knot.distance());
        sendUpdate();
    }

    /**
     * Latches a screw-link rope hook. Range starts at the nearer of reach and {@link #MAX_GRAB_DISTANCE}.
     */
    private static void startHookGrab(LocalPlayer player, UUID strandId) {
        grabStrand = strandId;
        grabSub = null;
        grabLocalPos = null;
        rotating = false;
        sawFree = false;
        range = clampRange((float) Math.min(player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE).getValue(),
                MAX_GRAB_DISTANCE));
        grabOrientation.identity();
        orientationYaw = player.getYRot();
        sendUpdate();
    }

    /**
     * Turns the held orientation by the player's yaw change since the last update, so it follows the camera.
     */
    private static void followCamera() {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        // Minecraft yaw grows clockwise seen from above, while a positive JOML Y rotation is
        // counter-clockwise. A 90-degree right turn gives -90 degrees here.
        grabOrientation.premul(new org.joml.Quaterniond().rotationY(-Math.toRadians(player.getYRot() - orientationYaw)));
        orientationYaw = player.getYRot();
    }

    private static void sendUpdate() {
        // Every update folds in the camera's yaw change first, so the sent orientation follows the
        // player.
        followCamera();
        if (grabKnotStrand != null) {
            PacketDistributor.sendToServer(new StrandKnotGrabPacket(grabKnotStrand, grabKnotIndex, false, range));
            return;
        }
        if (grabStrand != null) {
            PacketDistributor.sendToServer(
                    new StrandHookGrabPacket(grabStrand, false, range, rotating, new org.joml.Quaterniond(grabOrientation)));
            return;
        }
        if (grabSub != null && grabLocalPos != null)
            PacketDistributor.sendToServer(new GrabDragPacket(
                    grabSub, grabLocalPos, range, rotating, new org.joml.Quaterniond(grabOrientation)));
    }

    private static void stopGrabbing() {
        // Only the held kind gets a stop packet, since the three kinds are exclusive.
        if (grabKnotStrand != null) PacketDistributor.sendToServer(StrandKnotGrabPacket.stopping(grabKnotStrand));
        if (grabStrand != null) PacketDistributor.sendToServer(StrandHookGrabPacket.stopping(grabStrand));
        if (grabSub != null && grabLocalPos != null)
            PacketDistributor.sendToServer(new GrabStopPacket(grabSub, grabLocalPos));
        reset();
    }

    /**
     * Local only; sends nothing. Range, orientation and knot index are left as they are and are
     * set again by the next grab.
     */
    private static void reset() {
        grabSub = null;
        grabStrand = null;
        grabKnotStrand = null;
        grabLocalPos = null;
        rotating = false;
        sawFree = false;
    }

    private static float clampRange(float r) {
        return Mth.clamp(r, MIN_GRAB_DISTANCE, MAX_GRAB_DISTANCE);
    }
}
