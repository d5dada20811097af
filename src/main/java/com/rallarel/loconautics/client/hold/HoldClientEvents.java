package com.rallarel.loconautics.client.hold;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Game-bus client listeners for hold-to-open interactions: drives the singleton, draws its overlay, hands it mouse
 * buttons and mouse movement (keys reach it through HoldKeyPressMixin), holds crouching back, and cancels the block
 * interaction/use the vanilla client would otherwise start while a hold is active.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "loconautics", value = Dist.CLIENT)
public final class HoldClientEvents {

    /** With this sensitivity vanilla's turn factor, (s * 0.6 + 0.2)^3 * 8, is zero. */
    private static final double SENSITIVITY_THAT_ZEROES_THE_TURN = -1.0 / 3.0;

    private HoldClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Not in a world yet (or no longer in one), so there is nothing to tick.
        if (minecraft.player == null || minecraft.level == null) return;

        // A screen over the crosshair means the interaction is off-screen: drop it.
        if (minecraft.screen != null) {
            // Stopping first means the tick below sees no active hold, but it still counts down
            // crouch suppression.
            HoldInteractionManager.stop();
        }

        HoldInteractionManager.tick(minecraft.level, minecraft.player);
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (HoldInteractionManager.onInput(true, event.getButton(), 0, event.getAction())) {
            event.setCanceled(true);
        }
    }

    /** The mouse movement gathered for this turn goes to the hold; a consumed movement turns the camera by nothing. */
    @SubscribeEvent
    public static void onCalculateTurn(CalculatePlayerTurnEvent event) {
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        if (HoldInteractionManager.onMouseMove(mouse.getXVelocity(), mouse.getYVelocity())) {
            event.setMouseSensitivity(SENSITIVITY_THAT_ZEROES_THE_TURN);
            event.setCinematicCameraEnabled(false);
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!HoldInteractionManager.canCrouch()) {
            event.getInput().shiftKeyDown = false;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        HoldInteractionManager.renderOverlay(event.getGuiGraphics(), event.getGuiGraphics().guiWidth(), event.getGuiGraphics().guiHeight());
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the local player's clicks are blocked, and only while a hold is running.
        if (event.getEntity().isLocalPlayer() && HoldInteractionManager.isActive()) {
            // FAIL is reported as the result so the cancelled click counts as failed rather than
            // as a pass.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isUseItem() && HoldInteractionManager.isActive()) {
            event.setCanceled(true);
            // Also suppresses the arm swing that a cancelled use would otherwise still show.
            event.setSwingHand(false);
        }
    }
}
