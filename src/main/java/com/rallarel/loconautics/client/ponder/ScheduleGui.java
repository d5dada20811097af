/*
 * Draws a read-only copy of Create's train schedule screen as a ponder overlay, listing the fixed
 * cards passed to open. Builder methods only queue scene instructions that set the fade target or
 * the marked card index. drawDeferred reads those each frame, draws the background, then stacks
 * cards from top to bottom through card, which draws its text boxes with input and returns its own
 * height so the next card and its dotted connector follow below it. The marked card is outlined
 * after the list, clipped to the list area.
 */
package com.rallarel.loconautics.client.ponder;

import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.gui.UIRenderHelper;
import net.createmod.catnip.gui.element.GuiGameElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Replica of Create's {@code ScheduleScreen} for scenes with {@link ScheduleGui#open(com.rallarel.loconautics.client.ponder.ScheduleGui.Card...)}
 * as {@code show} / {@code hide} / {@code mark} ambient overlay instructions.
 */
public final class ScheduleGui extends AnimatedOverlayElementBase implements DeferredGui {

    private static final int OUTLINE_COLOR = 0xFF7CE08A;
    /**
     * Card width, header height, and the offset of the first card below the background's top edge,
     * all in pixels.
     */
    private static final int CARD_WIDTH = 195;
    private static final int CARD_HEADER = 22;
    private static final int FIRST_CARD_Y = 25;

    /**
     * action selects the short action layout with no wait condition; a false value draws a travel
     * card with a 5s wait row.
     */
    public record Card(Component text, ItemStack icon, boolean action) {}

    private final List<Card> cards;

    // highlighted card index, -1 for none
    private int marked = -1;

    private ScheduleGui(List<Card> cards) {
        this.cards = cards;
    }

    public static ScheduleGui open(Card... cards) {
        // List.of makes an unmodifiable list of the cards and rejects null entries.
        return new ScheduleGui(List.of(cards));
    }

    /** A travel-to-station card. */
    public static Card travel(String station) {
        // Labelled with the literal station name and a track station icon.
        return new Card(Component.literal(station), AllBlocks.TRACK_STATION.asStack(), false);
    }

    /** An action card for the maneuver instruction. */
    public static Card maneuver(int percent) {
        // Appends the percentage after the translated name; e.g. 50 gives ": 50% speed".
        return new Card(Component.translatable("loconautics.schedule.instruction.maneuver")
            .append(": " + percent + "% speed"), AllBlocks.TRAIN_CONTROLS.asStack(), true);
    }

    /** Schedule gui appears. */
    public void show(CreateSceneBuilder scene) {
        scene.addInstruction(ponder -> {
            // Clears a mark left over from an earlier run before fading in from 0.
            marked = -1;
            ponder.addElement(this);
            setVisible(true);
            fade.startWithValue(0);
            fade.chase(1, 0.4, LerpedFloat.Chaser.EXP);
        });
    }

    /** Schedule gui hides. */
    public void hide(CreateSceneBuilder scene) {
        // Only the fade target changes; cards and mark stay until the next show or reset.
        scene.addInstruction(ponder -> fade.chase(0, 0.4, LerpedFloat.Chaser.EXP));
    }

    /** Highlights the given card; {@code -1} clears the mark. */
    public void mark(CreateSceneBuilder scene, int card) {
        // Any value that matches no card index, including -1, draws no outline, since drawDeferred
        // only compares it with loop indices.
        scene.addInstruction(ponder -> marked = card);
    }

    // deferred gui
    @Override
    public void tick(PonderScene scene) {
        fade.tickChaser();
    }

    @Override
    public void reset(PonderScene scene) {
        // Clears the mark and holds the fade at 0, so a restarted scene shows nothing until show
        // runs.
        marked = -1;
        fade.startWithValue(0);
        fade.chase(0, 0.4, LerpedFloat.Chaser.EXP);
    }

    // drawn in drawDeferred instead
    @Override
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {}

    @Override
    public void drawDeferred(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {
        // Same cut-off as the other overlays: below 1/16 alpha or when another scene is active,
        // nothing is drawn.
        if (fade < 0.0625f || screen.getActiveScene() != scene)
            return;

        GuiPonder.stamp();
        AllGuiTextures background = AllGuiTextures.SCHEDULE;
        // A quarter of the screen width minus 100; e.g. width 480 gives 20. y centres the
        // background and moves it down 14.
        int x = screen.width / 4 - 100;
        int y = (screen.height - background.getHeight()) / 2 + 14;
        Font font = Minecraft.getInstance().font;

        int alpha = (int) (fade * 255.0f) << 24;

        graphics.pose().pushPose();
        // Pushed 50 forward; popped at the end so none of the translations below leak out.
        graphics.pose().translate(0, 0, 50);
        RenderSystem.enableBlend();
        graphics.setColor(1, 1, 1, fade);

        background.render(graphics, x, y);
        Component title = Component.translatable("item.create.schedule");
        graphics.drawString(font, title, x + (background.getWidth() - 8) / 2 - font.width(title) / 2, y + 4,
            0x505050 | alpha, false);

        UIRenderHelper.drawStretched(graphics, x + 33, y + 16, 3, 173, 10, AllGuiTextures.SCHEDULE_STRIP_DARK);

        // Cards are clipped to x+16..x+236 and y+16..y+189; cards past the bottom are cut off, not
        // scrolled.
        graphics.enableScissor(x + 16, y + 16, x + 236, y + 189);

        // cursorY is relative to y; highlightY stays -1 until the marked card is reached.
        int cursorY = FIRST_CARD_Y;
        int highlightY = -1;
        int highlightHeight = 0;
        AllGuiTextures.SCHEDULE_POINTER.render(graphics, x, y + cursorY + 4);
        UIRenderHelper.drawStretched(graphics, x + 33, y + 16, 3, 10, 0, AllGuiTextures.SCHEDULE_STRIP_LIGHT);

        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            // The first card gets no move-up arrow and the last card no move-down arrow.
            int cardHeight = card(graphics, font, card,
                x + 25, y + cursorY,
                i > 0, i < cards.size() - 1, alpha);

            if (i == marked) {
                highlightY = y + cursorY;
                highlightHeight = cardHeight;
            }

            // A travel card is 22 + 42 = 64 high, so after two travel cards the second starts at
            // 25 + 64 + 10 = 99.
            cursorY += cardHeight;
            if (i + 1 < cards.size()) {
                // The dotted connector and the 10-pixel gap come only between cards, never after
                // the last one.
                AllGuiTextures.SCHEDULE_STRIP_DOTTED.render(graphics, x + 29, y + cursorY - 3);
                cursorY += 10;
            }
        }

        // Scissor ends before the edge gradients so they cover the top and bottom border of the
        // list.
        graphics.disableScissor();

        // fade the top and bottom edges of the list
        graphics.fillGradient(x + 16, y + 16, x + 236, y + 16 + 10, 100, 0x77000000, 0);
        graphics.fillGradient(x + 16, y + 189 - 10, x + 236, y + 189, 100, 0, 0x77000000);

        // Buttons are drawn opaque; they are built each frame only for looks, and the mouse at
        // -100, -100 keeps them unhovered.
        graphics.setColor(1, 1, 1, 1);
        IconButton cyclic = new IconButton(x + 5 + 16, y + 196, AllIcons.I_REFRESH);
        cyclic.green = true;
        cyclic.render(graphics, -100, -100, 0);
        IconButton reset = new IconButton(x + 29 + 16, y + 196, AllIcons.I_PRIORITY_VERY_HIGH);
        reset.active = false;
        reset.render(graphics, -100, -100, 0);
        new IconButton(x + 47 + 16, y + 196, AllIcons.I_PRIORITY_LOW)
            .render(graphics, -100, -100, 0);
        new IconButton(x + background.getWidth() - 18 - 24, y + background.getHeight() - 12 - 18, AllIcons.I_CONFIRM)
            .render(graphics, -100, -100, 0);

        // Pushes the outline in front of the cards and the gradients.
        graphics.pose().translate(0, 0, 150);

        if (highlightY >= 0) { // marked card, clipped to the list area
            // The outline reaches one pixel beyond the card and is clamped to the list bounds;
            // e.g. a 64-high card at y+170 ends at min(y+235, y+189) = y+189.
            int markY = Math.max(highlightY - 1, y + 16);
            int markBottom = Math.min(highlightY + highlightHeight + 1, y + 189);
            graphics.renderOutline(x + 24, markY, CARD_WIDTH + 2, markBottom - markY, OUTLINE_COLOR);
        }

        graphics.pose().popPose();
    }

    /**
     * Draws one card at a translated origin and returns its height, 64 for travel and 26 for
     * action, which drawDeferred uses to place the next card.
     */
    private int card(GuiGraphics graphics, Font font, Card card, int x, int y, boolean stairsUp, boolean stairsDown,
        int alpha) {
        boolean conditions = !card.action();
        int height = CARD_HEADER + (conditions ? 42 : 4);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);

        // Two light fills offset by one pixel in each direction leave the corners empty; then come
        // the dark border, the medium body, and a header band that is light for travel and medium
        // for action.
        UIRenderHelper.drawStretched(graphics, 0, 1, CARD_WIDTH, height - 2, 0, AllGuiTextures.SCHEDULE_CARD_LIGHT);
        UIRenderHelper.drawStretched(graphics, 1, 0, CARD_WIDTH - 2, height, 0, AllGuiTextures.SCHEDULE_CARD_LIGHT);
        UIRenderHelper.drawStretched(graphics, 1, 1, CARD_WIDTH - 2, height - 2, 0, AllGuiTextures.SCHEDULE_CARD_DARK);
        UIRenderHelper.drawStretched(graphics, 2, 2, CARD_WIDTH - 4, height - 4, 0, AllGuiTextures.SCHEDULE_CARD_MEDIUM);
        UIRenderHelper.drawStretched(graphics, 2, 2, CARD_WIDTH - 4, CARD_HEADER, 0,
            conditions ? AllGuiTextures.SCHEDULE_CARD_LIGHT : AllGuiTextures.SCHEDULE_CARD_MEDIUM);

        AllGuiTextures.SCHEDULE_CARD_REMOVE.render(graphics, 181, 2);
        // The duplicate icon is pinned 14 above the bottom, so it follows the card's height.
        AllGuiTextures.SCHEDULE_CARD_DUPLICATE.render(graphics, 181, height - 14);

        if (stairsUp)
            AllGuiTextures.SCHEDULE_CARD_MOVE_UP.render(graphics, 195, 8);
        if (stairsDown)
            AllGuiTextures.SCHEDULE_CARD_MOVE_DOWN.render(graphics, 195, 22);

        // The light strip reaches 10 past the card, bridging the gap to the next card.
        UIRenderHelper.drawStretched(graphics, 8, 0, 3, height + 10, 0, AllGuiTextures.SCHEDULE_STRIP_LIGHT);
        (conditions ? AllGuiTextures.SCHEDULE_STRIP_TRAVEL : AllGuiTextures.SCHEDULE_STRIP_ACTION).render(graphics, 4, 6);

        if (conditions) {
            AllGuiTextures.SCHEDULE_STRIP_WAIT.render(graphics, 4, 28);
        }

        input(graphics, font, card.icon(), card.text(), 26, 5, 100, false);

        if (conditions) {
            Component wait = Component.translatable("create.schedule.condition.delay_short", "5s");
            // Minimum width is the text width plus 16, so the box fits its text unless capped at
            // 150.
            int boxWidth = input(graphics, font, ItemStack.EMPTY, wait, 26, 29,
                font.width(wait) + 16, false);

            // The append icon is centred under the box; e.g. boxWidth 60 gives 26 + 25 = 51. The
            // new-condition icon sits 7 right of the box.
            AllGuiTextures.SCHEDULE_CONDITION_APPEND.render(graphics, 26 + ((boxWidth - 10) / 2), 47);
            AllGuiTextures.SCHEDULE_CONDITION_NEW.render(graphics, 26 + boxWidth + 7, 29);
        }

        graphics.pose().popPose();
        return height;
    }

    /**
     * Width is text width plus 16, plus 20 with an item, at least minWidth and at most 150; e.g.
     * 90 with an item gives 126, 140 with an item gives 150. The width is returned so callers can
     * place icons after it.
     */
    private int input(GuiGraphics graphics, Font font, ItemStack stack, Component text, int x, int y,
            int minWidth, boolean clean) {
        boolean hasItem = !stack.isEmpty();
        int width = Math.min(Math.max(font.width(text) + (hasItem ? 20 : 0) + 16, minWidth), 150);

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        UIRenderHelper.drawStretched(graphics, 0, 0, width, 16, 0, AllGuiTextures.SCHEDULE_CONDITION_MIDDLE);

        (clean ? AllGuiTextures.SCHEDULE_CONDITION_LEFT_CLEAN : AllGuiTextures.SCHEDULE_CONDITION_LEFT)
            .render(graphics, clean ? 0 : -3, 0);

        AllGuiTextures.SCHEDULE_CONDITION_RIGHT.render(graphics, width - 2, 0);

        if (hasItem) {
            AllGuiTextures.SCHEDULE_CONDITION_ITEM.render(graphics, 3, 0);
            GuiGameElement.of(stack).at(4, 0).render(graphics);
        }

        // Text is cut to 120 pixels and starts at 28 after an item icon, otherwise at 8.
        graphics.drawString(font, font.substrByWidth(text, 120).getString(), hasItem ? 28 : 8, 4, 0xFFF2F2EE, false);

        graphics.pose().popPose();
        return width;
    }
}
