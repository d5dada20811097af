package com.rallarel.loconautics.client.hold;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Singleton owning the at-most-one active hold interaction. The per-tick update and overlay rendering come from
 * {@link HoldClientEvents}.
 */
@OnlyIn(Dist.CLIENT)
public final class HoldInteractionManager {

    @Nullable
    private static HoldInteraction active;

    /**
     * Post-hold crouch suppression: refreshed from the active hold each tick, counted down afterwards and cleared as
     * soon as the shift key is no longer held.
     */
    private static int crouchBlockTicks;

    private HoldInteractionManager() {}

    public static boolean isActive() {
        return active != null;
    }

    static boolean isActive(HoldInteraction interaction) {
        return interaction == active;
    }

    /** Starts {@code interaction}, superseding (and stopping) any active one. */
    static void start(HoldInteraction interaction) {
        if (active != null) {
            // The old hold is stopped before it is replaced, so no two holds are ever live at
            // once.
            active.stop();
        }

        active = interaction;
        active.start();
    }

    public static void stop() {
        if (active == null) return;

        // stop() runs while the hold is still the active one, so isActive(this) is still true
        // inside it.
        active.stop();
        active = null;
    }

    /** True when crouch input should reach the player - no hold has been crouch-blocked recently. */
    public static boolean canCrouch() {
        return crouchBlockTicks <= 0;
    }

    /** Once per client tick. */
    public static void tick(Level level, LocalPlayer player) {
        if (crouchBlockTicks > 0) {
            // Releasing shift drops the value to 0 and the decrement takes it to -1. canCrouch
            // allows that, and nothing counts lower. The key itself is read: the player's input
            // has shift taken out while crouching is held back.
            if (!Minecraft.getInstance().options.keyShift.isDown()) crouchBlockTicks = 0;
            crouchBlockTicks--;
        }
        if (active == null || level == null) return;

        // Refreshed every tick while a hold runs. After the hold ends, the last value counts down.
        crouchBlockTicks = active.getCrouchBlockingTicks();
        if (active.activeTick(level, player)) {
            // activeTick returning true means the hold has finished.
            stop();
        }
    }

    public static void renderOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (active != null) {
            active.renderOverlay(graphics, screenWidth, screenHeight, Minecraft.getInstance().options.hideGui);
        }
    }

    /** @return true if the mouse move was consumed (and must not reach the camera). */
    public static boolean onMouseMove(double cursorDeltaX, double cursorDeltaY) {
        Minecraft mc = Minecraft.getInstance();
        // While a screen is open, moves always pass through to it.
        return active != null && mc.screen == null && active.activeOnMouseMove(cursorDeltaX, cursorDeltaY);
    }

    /**
     * Lets the active hold see raw ATTACK/USE state.
     *
     * @return true when the event must be swallowed, as decided by the active hold for ATTACK
     */
    public static boolean onInput(boolean isMouse, int key, int scanCode, int action) {
        Minecraft mc = Minecraft.getInstance();
        // With a screen open, input always passes through to it.
        if (active == null || mc.screen != null) return false;

        if (matches(mc.options.keyAttack, isMouse, key, scanCode)) {
            return active.onAttack(action);
        }
        if (matches(mc.options.keyUse, isMouse, key, scanCode)) {
            // Use is observed but never swallowed.
            active.onUse(action);
        }

        return false;
    }

    private static boolean matches(KeyMapping mapping, boolean isMouse, int key, int scanCode) {
        // Mouse buttons match by button code alone, keys by key code and scan code.
        return isMouse ? mapping.matchesMouse(key) : mapping.matches(key, scanCode);
    }
}
