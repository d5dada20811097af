/*
 * Draws a menu-like panel over a Ponder scene as an overlay element. A scene calls open to get a
 * Panel, then show, put, mark and hide, each of which only queues an instruction; the panel's
 * slots, mark and fade change when playback reaches it. render does nothing, and all drawing
 * happens in drawDeferred. That method places the panel from the screen size, draws the texture,
 * row labels, items and row outline, and stamps the static time that blurring reads. The stamp is
 * shared by every panel, so blurring is true while any of them is drawing.
 */
package com.rallarel.loconautics.client.ponder;

import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.Arrays;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A menu-like panel drawn over a Ponder scene, with labelled rows of two item slots each and an optional row mark,
 * all set by scene instructions.
 */
public final class GuiPonder {

    /**
     * Pixel offsets inside the panel: row r's label is centred at y 40 + 29r and its slots start 8
     * higher. For example, row 1's slots are at y 61 (32 + 29), x 94 and 112.
     */
    private static final int PANEL_W = 214;
    private static final int LABEL_CENTER_X = 54;
    private static final int LABEL_Y0 = 40;
    private static final int ROW_STEP = 29;
    private static final int SLOT_FIRST_X = 94;
    private static final int SLOT_SECOND_X = SLOT_FIRST_X + 18;
    private static final int SLOT_Y0 = LABEL_Y0 - 8;
    private static final int MARK_COLOR = 0xFF7CE08A;

    /** The panel image, the height drawn of it and its full height. */
    public record Layout(ResourceLocation texture, int panelHeight, int textureHeight) {
    }

    /**
     * Draws the top 95 of the texture's 127 pixel rows, while FOUR_ROWS draws its whole 153-row
     * texture.
     */
    public static final Layout TWO_ROWS = new Layout(
            ResourceLocation.fromNamespaceAndPath("loconautics",
                    "textures/gui/frequency/frequency_bind.png"),
            95, 127);

    public static final Layout FOUR_ROWS = new Layout(
            ResourceLocation.fromNamespaceAndPath("loconautics",
                    "textures/gui/frequency/frequency_bind_4.png"),
            153, 153);

    /**
     * 150 ms in nanoseconds, the window blurring checks the last stamp against.
     */
    private static final long BLUR_WINDOW_NANOS = 150_000_000L;
    private static long blurStamp;

    private GuiPonder() {
    }

    /** Call whenever the panel is drawn. */
    static void stamp() {
        // Sets the same stamp that drawDeferred sets each time it draws.
        blurStamp = System.nanoTime();
    }

    /** Whether a panel was drawn within the last 150 ms. */
    public static boolean blurring() {
        return System.nanoTime() - blurStamp < BLUR_WINDOW_NANOS;
    }

    /**
     * Returns a new Panel with every slot empty and no mark, which joins the scene only when
     * show's instruction runs.
     */
    public static Panel open(CreateSceneBuilder scene, Layout layout, Component... rows) {
        return new Panel(layout, rows);
    }

    /** A panel in one of the layouts, with items and selections set by instructions. */
    public static final class Panel extends AnimatedOverlayElementBase implements DeferredGui {

        private final Layout layout;
        private final Component[] rows;
        private final ItemStack[] slots;
        /**
         * -1 means no row is marked.
         */
        private int marked = -1;

        private Panel(Layout layout, Component[] rows) {
            this.layout = layout;
            this.rows = rows;
            // Two slots per row, so a put with a slot at or past rows.length * 2 throws when its
            // instruction runs.
            this.slots = new ItemStack[rows.length * 2];
            Arrays.fill(slots, ItemStack.EMPTY);
        }

        public void show(CreateSceneBuilder scene) {
            // Clears slots and mark each time it runs, so replaying the scene does not carry over
            // earlier items, then fades in from 0 toward 1.
            scene.addInstruction((PonderScene ponder) -> {
                Arrays.fill(slots, ItemStack.EMPTY);
                marked = -1;
                ponder.addElement(this);
                setVisible(true);
                fade.startWithValue(0);
                fade.chase(1, 0.4, LerpedFloat.Chaser.EXP);
            });
        }

        public void hide(CreateSceneBuilder scene) {
            // Only fades out; the element stays in the scene, and drawDeferred stops drawing once
            // fade drops below 1/16.
            scene.addInstruction((PonderScene ponder) -> fade.chase(0, 0.4, LerpedFloat.Chaser.EXP));
        }

        /** Two slots per row: even slots are on the left, odd ones on the right, and slot / 2 is the row. */
        public void put(CreateSceneBuilder scene, int slot, ItemStack stack) {
            // The stack is copied when the instruction runs, and the copy is stored in the slot.
            scene.addInstruction((PonderScene ponder) -> slots[slot] = stack.copy());
        }

        /** Outlines both slots of a row; -1 removes the mark. */
        public void mark(CreateSceneBuilder scene, int row) {
            // Any value outside 0 to rows.length - 1 draws no mark.
            scene.addInstruction((PonderScene ponder) -> marked = row);
        }

        @Override
        public void tick(PonderScene scene) {
            fade.tickChaser();
        }

        @Override
        public void reset(PonderScene scene) {
            // Returns to the empty state with fade held at 0, so nothing shows until show runs
            // again.
            Arrays.fill(slots, ItemStack.EMPTY);
            marked = -1;
            fade.startWithValue(0);
            fade.chase(0, 0.4, LerpedFloat.Chaser.EXP);
        }

        @Override
        public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float pt, float fade) {
            // Drawn by drawDeferred instead
        }

        @Override
        public void drawDeferred(PonderScene scene, PonderUI screen, GuiGraphics graphics, float pt, float fade) {
            // Skips drawing when nearly faded out, or when the screen is showing a different
            // scene.
            if (fade < 1 / 16f || screen.getActiveScene() != scene)
                return;

            blurStamp = System.nanoTime();

            // Centres the panel at two fifths of the screen width and 10 px above the vertical
            // middle. At 480 by 270 with TWO_ROWS, x = 192 - 107 = 85 and y = (270 - 95) / 2 - 10
            // = 77.
            int x = screen.width * 2 / 5 - PANEL_W / 2;
            int y = (screen.height - layout.panelHeight()) / 2 - 10;
            Font font = Minecraft.getInstance().font;
            // Fade is scaled to 0..255 and shifted into the alpha byte, so fade 0.5 gives 127 <<
            // 24, which is ORed into the white label colour.
            int alpha = (int) (fade * 255) << 24;

            graphics.pose().pushPose();
            // Lifts the panel and labels 50 units in depth.
            graphics.pose().translate(0, 0, 50);

            RenderSystem.enableBlend();
            // Tints the texture by fade, then resets the colour so later draws are not tinted as
            // well.
            graphics.setColor(1, 1, 1, fade);
            graphics.blit(layout.texture(), x, y, 0, 0, PANEL_W, layout.panelHeight(), PANEL_W, layout.textureHeight());
            graphics.setColor(1, 1, 1, 1);

            for (int row = 0; row < rows.length; row++) {
                int labelY = y + LABEL_Y0 + ROW_STEP * row - font.lineHeight / 2;
                graphics.drawString(font, rows[row],
                        x + LABEL_CENTER_X - font.width(rows[row]) / 2, labelY, 0xFFFFFF | alpha, true);
            }

            // A further 50 units of depth keeps the items drawn above the panel texture and
            // labels.
            graphics.pose().translate(0, 0, 50);

            for (int i = 0; i < slots.length; i++) {
                if (slots[i].isEmpty())
                    continue;
                // Even slots take the first column and odd ones the second, while i / 2 picks the
                // row, so slot 5 lands in row 2, second column.
                int slotX = x + (i % 2 == 0 ? SLOT_FIRST_X : SLOT_SECOND_X);
                graphics.renderItem(slots[i], slotX, y + SLOT_Y0 + ROW_STEP * (i / 2));
            }

            // The outline starts 2 px left of and above the first slot and is 38 by 20. That
            // encloses both 16 px items, set 18 apart, with a 2 px margin.
            if (marked >= 0 && marked < rows.length)
                graphics.renderOutline(x + SLOT_FIRST_X - 2, y + SLOT_Y0 + ROW_STEP * marked - 2, 38, 20, MARK_COLOR);

            graphics.pose().popPose();
        }
    }
}
