package com.rallarel.loconautics.mixin.client.gui;

import com.rallarel.loconautics.client.scrollmenu.ScrollMenuHandler;
import com.rallarel.loconautics.content.grab.GrabClientHandler;
import com.rallarel.loconautics.content.variantpicker.ScrollPickerHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Show scroll-picker and Grab rotate key hints above the selected item name.
 * Uses Gui's private toolHighlightTimer and lastToolHighlight fields.
 */
@Mixin(Gui.class)
public abstract class GuiSelectedItemNameMixin {

    /**
     * Counted down by vanilla. The picker hint reads it so it fades together with the item name.
     */
    @Shadow private int toolHighlightTimer;
    @Shadow private ItemStack lastToolHighlight;
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "renderSelectedItemName(Lnet/minecraft/client/gui/GuiGraphics;I)V", at = @At("TAIL"))
    private void loconautics$drawPickerKey(GuiGraphics graphics, int yShift, CallbackInfo ci) {
        // Only draw while the item name is shown and the held stack has a picker hint;
        // fades out with the item name.
        if (toolHighlightTimer <= 0 || lastToolHighlight.isEmpty()) return;
        Component hint = ScrollPickerHandler.pickerHint(lastToolHighlight);
        // Held stacks without a picker get no hint.
        if (hint == null) return;
        // Fades over the last 10 ticks. For example, timer 5 gives 5 * 256 / 10 = 128, and a timer
        // of 10 or more clamps to 255.
        int alpha = Math.min(255, (int) (toolHighlightTimer * 256.0f / 10.0f));
        if (alpha <= 0) return;
        loconautics$drawHint(graphics, yShift, loconautics$keyTag(hint), alpha);
    }

    /** Rotate-key hint above the hotbar while a Grab can be rotated; always fully opaque,
     *  unlike {@link #loconautics$drawPickerKey}. */
    @Inject(method = "renderSelectedItemName(Lnet/minecraft/client/gui/GuiGraphics;I)V", at = @At("TAIL"))
    private void loconautics$drawGrabRotateKey(GuiGraphics graphics, int yShift, CallbackInfo ci) {
        // Not tied to the item-name timer: shown whenever rotation is possible.
        if (!GrabClientHandler.canRotate()) return;
        // The key label is white while the key is held and gray otherwise.
        Component key = GrabClientHandler.ROTATE_MODE
                .getTranslatedKeyMessage().copy()
                .withStyle(GrabClientHandler.ROTATE_MODE.isDown()
                        ? ChatFormatting.WHITE : ChatFormatting.GRAY);
        Component tag = Component.translatable("gui.loconautics.grab.rotate_hint", key)
                .withStyle(ChatFormatting.DARK_GRAY);
        loconautics$drawHint(graphics, yShift, tag, 255);
    }

    /** Wraps the key in gold brackets. */
    private static Component loconautics$keyTag(Component key) {
        return Component.literal("[").append(key).append("]").withColor(0xFFD700);
    }

    /** Draws a centered hint row just above the selected-item name, using the same
     *  x/y placement as the item name. */
    private void loconautics$drawHint(GuiGraphics graphics, int yShift, Component tag, int alpha) {
        Font font = minecraft.font;
        // Same base as the item name: at least 59px above the bottom, more when yShift is larger.
        // The hint sits one text line plus 1px above it.
        int baseY = graphics.guiHeight() - Math.max(yShift, 59);
        int y = baseY - font.lineHeight - 1;
        // When the player cannot be hurt, the item name sits lower, so the hint moves down 14px
        // with it.
        if (!minecraft.gameMode.canHurtPlayer()) {
            y += 14;
        }
        int w = font.width(tag);
        // The backdrop is exactly as wide as the text, and alpha goes into the text colour.
        graphics.drawStringWithBackdrop(font, tag, (graphics.guiWidth() - w) / 2, y, w, FastColor.ARGB32.color(alpha, 0xFFFFFF));
    }

    // Keep the item name visible while the scroll menu is open.
    @Inject(
            method = "render",
            at = @At("HEAD")
    )
    private void loconautics$keepItemName(GuiGraphics graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (ScrollMenuHandler.isOpen()) {
            // Reset every frame while the menu is open, so the name never reaches the 10-tick fade
            // window.
            toolHighlightTimer = 40;
        }
    }
}
