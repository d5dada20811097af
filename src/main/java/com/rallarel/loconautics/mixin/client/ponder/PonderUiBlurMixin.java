/*
 * Hooks two points of PonderUI's drawing. After the visible scenes are drawn, and only while
 * GuiPonder.blurring() is true, it flushes pending GUI draws and runs the game renderer's blur
 * pass. Before the scene overlay, it draws each visible overlay element that is both a DeferredGui
 * and an AnimatedOverlayElement, passing that element's current fade. Since the blur runs first,
 * these deferred GUIs and the overlay drawn after them land on top of the blurred scene.
 */
package com.rallarel.loconautics.mixin.client.ponder;

import com.rallarel.loconautics.client.ponder.DeferredGui;
import com.rallarel.loconautics.client.ponder.GuiPonder;

import net.createmod.ponder.api.element.AnimatedOverlayElement;
import net.createmod.ponder.api.element.PonderOverlayElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blurs the rendered ponder scenes while {@link GuiPonder} asks for it, and draws deferred GUI elements before the scene
 * overlay.
 */
@Mixin(PonderUI.class)
public abstract class PonderUiBlurMixin {

    @Inject(method = "renderVisibleScenes", at = @At("RETURN"))
    private void loconautics$blurScene(final GuiGraphics graphics, final int mouseX, final int mouseY,
                                       final float partialTicks, final CallbackInfo ci) {

        if (!GuiPonder.blurring()) {
            return;
        }

        // Flushing first pushes the already batched scene draws into the frame before the blur
        // reads it.
        graphics.flush();
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameRenderer.processBlurEffect(partialTicks);
        // Rebinds the main render target for writing, so the rest of the UI draws into it after
        // the blur pass.
        minecraft.getMainRenderTarget().bindWrite(false);

    }

    @Inject(method = "renderSceneOverlay", at = @At("HEAD"))
    private void loconautics$drawGuisUnderText(final GuiGraphics graphics, final float partialTicks,
                                               final float lazyIndexValue, final float indexDiff,
                                               final CallbackInfo ci) {

        final PonderUI ui = (PonderUI) (Object) this;
        final PonderScene scene = ui.getActiveScene();

        graphics.pose().pushPose();
        // Raising z by 100 inside a pushed pose puts the deferred GUIs in front of the scene, and
        // popPose restores the pose for the overlay that follows.
        graphics.pose().translate(0F, 0F, 100F);

        scene.forEachVisible(PonderOverlayElement.class, element -> {

            // Elements that implement only one of the two types are skipped. The fade passed in
            // comes from the animated element at this partial tick.
            if (element instanceof DeferredGui gui && element instanceof AnimatedOverlayElement animated) {
                gui.drawDeferred(scene, ui, graphics, partialTicks, animated.getFade(partialTicks));
            }

        });

        graphics.pose().popPose();

    }

}
