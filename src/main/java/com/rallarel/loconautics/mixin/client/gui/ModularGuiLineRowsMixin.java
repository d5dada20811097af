package com.rallarel.loconautics.mixin.client.gui;

import com.simibubi.create.foundation.gui.ModularGuiLine;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draw a separate widget background per row when a {@link ModularGuiLine}'s widgets span
 * several rows, instead of one merged background.
 *
 * <p>Each widget's row index is {@code round((y - topY) / 20)}; its {@code box()} is drawn
 * translated down by that many 20px rows. Lines with custom boxes or a single row keep the
 * vanilla drawing.
 */
@Mixin(ModularGuiLine.class)
public abstract class ModularGuiLineRowsMixin {

    /** Row height in pixels. */
    @Unique private static final int LOCONAUTICS_ROW_HEIGHT = 20;

    @Shadow List<Pair<AbstractWidget, String>> widgets;
    @Shadow List<Couple<Integer>> customBoxes;
    @Shadow boolean speechBubble;

    @Shadow protected abstract void box(GuiGraphics graphics, int x, int width, boolean speechBubble);

    @Inject(method = "renderWidgetBG", at = @At("HEAD"), cancellable = true)
    private void loconautics$drawEachRow(int guiLeft, GuiGraphics graphics, CallbackInfo ci) {
        // Lines with custom boxes keep vanilla's drawing untouched.
        if (!customBoxes.isEmpty()) return; // custom boxes: leave to vanilla
        int topY = Integer.MAX_VALUE;
        int bottomY = Integer.MIN_VALUE;
        for (Pair<AbstractWidget, String> pair : widgets) {
            // Dummy entries are skipped both when finding the bounds and when drawing.
            if (pair.getSecond().equals("Dummy")) continue;
            topY = Math.min(topY, pair.getFirst().getY());
            bottomY = Math.max(bottomY, pair.getFirst().getY());
        }
        // If every widget is Dummy, MIN_VALUE - MAX_VALUE wraps to 1. That is still under 10, so
        // vanilla draws.
        if (bottomY - topY < 10) return; // single-row group → vanilla's box is already right

        boolean first = true;
        for (Pair<AbstractWidget, String> pair : widgets) {
            if (pair.getSecond().equals("Dummy")) continue;
            AbstractWidget widget = pair.getFirst();
            int x = widget.getX();
            int width = widget.getWidth();
            if (widget instanceof EditBox) { // widen the box around edit boxes
                x -= 5;
                width += 9;
            }
            // For example, a widget 41px below topY gives 41 / 20 = 2.05, which rounds to row 2
            // and is drawn 40px lower.
            int row = Math.round((widget.getY() - topY) / (float) LOCONAUTICS_ROW_HEIGHT);
            // Push and pop keep each row's translation from leaking into the next box.
            graphics.pose().pushPose();
            graphics.pose().translate(0, row * LOCONAUTICS_ROW_HEIGHT, 0);
            // Only the first box drawn gets the speech-bubble styling.
            box(graphics, x, width, first & speechBubble);
            graphics.pose().popPose();
            first = false;
        }
        // Every row has been drawn, so vanilla's single merged background is skipped.
        ci.cancel();
    }
}
