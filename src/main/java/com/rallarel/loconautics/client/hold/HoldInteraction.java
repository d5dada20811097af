/*
 * Base for client-side hold-to-operate interactions that run through HoldInteractionManager.
 * startHold stores the block position and then hands this object to the manager, which calls start
 * once the hold becomes active and stop just before dropping it. stop clears the position, so
 * getInteractionPos reads null outside a hold. Releasing the use button goes back through the
 * manager's stop instead of ending the hold here, so every hold ends in one place.
 */
package com.rallarel.loconautics.client.hold;

import com.rallarel.loconautics.mixin.client.hold.HoldKeyMappingInvoker;

import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * One hold-to-operate interaction: started by a use on a block, it lasts while the use button stays down, takes the
 * mouse while it runs, and ends when the button is released, when {@link #activeTick} reports it finished, or when
 * {@link HoldInteractionManager} stops it. Subclasses supply the per-tick check, the mouse handling and the overlay.
 */
@OnlyIn(Dist.CLIENT)
public abstract class HoldInteraction {

    /** Crouch input stays blocked this long after a hold ends, unless shift is let go sooner. */
    private static final int CROUCH_BLOCKING_TICKS = 10;

    @Nullable
    private BlockPos interactionPos;

    /** True while this interaction is the manager's active one. */
    public boolean isActive() {
        // Asks the manager instead of keeping a flag here, so the answer always matches whichever
        // hold the manager treats as active.
        return HoldInteractionManager.isActive(this);
    }

    /** Begins holding the block at {@code pos}, superseding any other hold. */
    public void startHold(Level level, Player player, BlockPos pos) {
        // The position is set before the manager is told, so it is already in place when the
        // manager calls start.
        interactionPos = pos;
        HoldInteractionManager.start(this);
    }

    /**
     * Called by the manager once this hold becomes the active one. The use key is released so vanilla does not go on
     * repeating the use click while the button is held; the physical release still reaches {@link #onUse}.
     */
    public void start() {
        ((HoldKeyMappingInvoker) Minecraft.getInstance().options.keyUse).invokeRelease();
    }

    /** Called by the manager while this hold is still the active one, just before it is dropped. */
    public void stop() {
        interactionPos = null;
    }

    /** The held block, or {@code null} once the hold has stopped. */
    @Nullable
    public BlockPos getInteractionPos() {
        return interactionPos;
    }

    /**
     * True while the block-sized box centred on {@code target} lies within the player's block interaction range,
     * widened by {@code extraRange}. Like vanilla's reach to a block, the distance runs from the eyes to the nearest
     * point of that box, so a block still reachable at its near face keeps the hold. A target on a sub-level (a
     * train's cab) is first moved to where that sub-level now is in the world.
     */
    public boolean inInteractionRange(LocalPlayer player, Vec3 target, double extraRange) {
        Vec3 centre = Sable.HELPER.projectOutOfSubLevel(player.level(), target);
        Vec3 eye = player.getEyePosition();
        // Each axis gap runs from the eye to the box face: the half-width 0.5 is subtracted and a
        // negative result clamps to zero, so an eye level with the box on that axis adds nothing.
        // Example: an eye 3.2 blocks from the centre on x gives dx = 2.7.
        double dx = Math.max(0, Math.abs(eye.x - centre.x) - 0.5);
        double dy = Math.max(0, Math.abs(eye.y - centre.y) - 0.5);
        double dz = Math.max(0, Math.abs(eye.z - centre.z) - 0.5);
        double range = player.blockInteractionRange() + extraRange;
        // Squared lengths are compared, so no square root is needed. The test is strict, so a face
        // exactly at range fails. With range 4.5, dx 2.7 and dy = dz = 0, 7.29 < 20.25 keeps the
        // hold.
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    /** How many ticks crouching stays blocked once this hold ends; refreshed every tick while it runs. */
    public int getCrouchBlockingTicks() {
        return CROUCH_BLOCKING_TICKS;
    }

    /** Once per client tick while active. @return true when the hold has finished and must stop */
    public abstract boolean activeTick(Level level, LocalPlayer player);

    /** @return true when the mouse move was consumed and must not turn the camera */
    public abstract boolean activeOnMouseMove(double dx, double dy);

    public abstract void renderOverlay(GuiGraphics graphics, int width, int height, boolean hideGui);

    /**
     * Attack input while holding is swallowed, so steering a block never starts breaking it or hits anything.
     *
     * @return true when the input must be swallowed
     */
    public boolean onAttack(int action) {
        // By default every action is swallowed, press and release alike; a subclass overrides this
        // to let some through.
        return true;
    }

    /** Letting go of the use button ends the hold. */
    public void onUse(int action) {
        // Only the release ends the hold; GLFW press and repeat actions are ignored here.
        if (action == GLFW.GLFW_RELEASE) {
            HoldInteractionManager.stop();
        }
    }
}
