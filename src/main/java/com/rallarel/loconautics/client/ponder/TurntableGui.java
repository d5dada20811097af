/*
 * Draws a turntable bearing's instruction list as a panel over a Ponder scene; the panel fades in
 * and out and slides. Scene code calls show, set, mark, dock, center and hide while building the
 * scene. Each call only queues an instruction that changes the shared state (rows, marked index,
 * fade and slide) when playback reaches it. tick moves the fade and slide chasers on, and
 * drawDeferred reads them to place and tint the panel, the row backgrounds, the text and the
 * outline of the marked row. show must come first, since it adds the element to the scene and
 * starts the fade-in.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Overlay that draws a turntable bearing's instruction list inside a ponder scene.
 *
 * <p>Rows, the marked row and the panel's position are driven by scene instructions; the
 * panel slides between a centred position and a docked position at the left edge.
 */
public final class TurntableGui extends AnimatedOverlayElementBase implements DeferredGui {

    /**
     * Opaque ARGB colour of the outline around the marked row.
     */
    private static final int OUTLINE_COLOR = 0xff7ce08a;

    /** Height of one row. */
    private static final int ROW_HEIGHT = 22;

    /** Left edge of the panel once docked. */
    private static final int DOCK_X = 8;

    /**
     * One shown instruction; value and modifier are drawn only when the type has a value or speed
     * parameter.
     */
    public record Row(TurntableInstructionType type, int value, TurntableSpeedModifier modifier) {
    }

    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the outlined row; -1, or any index past the last row, draws no outline.
     */
    private int marked = -1;
    /** 0 centred, 1 docked at the left edge. */
    private final LerpedFloat slide = LerpedFloat.linear().startWithValue(0);
    private boolean docked;

    public static TurntableGui open() {
        return new TurntableGui();
    }

    public static Row turn(int angle, TurntableSpeedModifier direction) {
        return new Row(TurntableInstructionType.TURN_ANGLE, angle, direction);
    }

    public static Row delay(int ticks) {
        return new Row(TurntableInstructionType.DELAY, ticks, TurntableSpeedModifier.FORWARD);
    }

    /**
     * END, AWAIT and SCHEDULE rows carry 0 and FORWARD as filler values.
     */
    public static Row end() {
        return new Row(TurntableInstructionType.END, 0, TurntableSpeedModifier.FORWARD);
    }

    public static Row await() {
        return new Row(TurntableInstructionType.AWAIT, 0, TurntableSpeedModifier.FORWARD);
    }

    public static Row schedule() {
        return new Row(TurntableInstructionType.SCHEDULE, 0, TurntableSpeedModifier.FORWARD);
    }

    public void show(CreateSceneBuilder builder, Row... initial) {
        // Runs when playback reaches this point, not when show is called, so every field is reset
        // here too and a replayed scene starts empty and centred.
        builder.addInstruction(scene -> {
            rows.clear();
            rows.addAll(List.of(initial));
            marked = -1;
            docked = false;
            slide.startWithValue(0);
            scene.addElement(this);
            setVisible(true);
            fade.startWithValue(0).chase(1, 0.4, LerpedFloat.Chaser.EXP);
        });
    }

    public void hide(CreateSceneBuilder builder) {
        // Only fades out; the element stays in the scene, and drawDeferred stops drawing once fade
        // drops below 1/16.
        builder.addInstruction(scene -> fade.chase(0, 0.4, LerpedFloat.Chaser.EXP));
    }

    /** Replace the displayed rows. */
    public void set(CreateSceneBuilder builder, Row... program) {
        builder.addInstruction(scene -> {
            rows.clear();
            rows.addAll(List.of(program));
        });
    }

    public void mark(CreateSceneBuilder builder, int index) {
        builder.addInstruction(scene -> marked = index);
    }

    public void dock(CreateSceneBuilder builder) {
        builder.addInstruction(scene -> {
            docked = true;
            slide.chase(1, 0.2, LerpedFloat.Chaser.EXP);
        });
    }

    /** Slide the panel back to its centred position. */
    public void center(CreateSceneBuilder builder) {
        builder.addInstruction(scene -> {
            docked = false;
            slide.chase(0, 0.2, LerpedFloat.Chaser.EXP);
        });
    }

    @Override
    public void tick(PonderScene scene) {
        // Moves both chasers on once per scene tick; fade uses rate 0.4 and slide uses 0.2.
        fade.tickChaser();
        slide.tickChaser();
    }

    @Override
    public void reset(PonderScene scene) {
        // Returns to the empty, unmarked, centred state with fade held at 0.
        rows.clear();
        marked = -1;
        docked = false;
        slide.startWithValue(0);
        fade.startWithValue(0).chase(0, 0.4, LerpedFloat.Chaser.EXP);
    }

    @Override
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {
    }

    @Override
    public void drawDeferred(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {
        // Below 1/16 the panel would be almost invisible, and nothing is drawn for any scene other
        // than the active one.
        if (fade < 1 / 16f || screen.getActiveScene() != scene) {
            return;
        }

        float slide = this.slide.getValue(partialTicks);
        // Stamp only while the panel is closer to its centred position.
        if (slide < 0.5f) {
            GuiPonder.stamp();
        }

        AllGuiTextures background = AllGuiTextures.SEQUENCER;
        // Centred position, interpolated towards DOCK_X as the panel slides.
        int finalX = screen.width * 2 / 5 - background.getWidth() / 2;
        // Example: with a screen 400 wide and a background 200 wide, finalX is 160 - 100 = 60;
        // halfway through the slide left is round(60 + (8 - 60) * 0.5) = 34, and fully docked it
        // is 8.
        int left = Math.round(finalX + (DOCK_X - finalX) * slide);
        // Centred vertically, then raised 10 pixels.
        int top = (screen.height - background.getHeight()) / 2 - 10;
        Font font = Minecraft.getInstance().font;
        Component label = Component.translatable("loconautics.gui.turntable_bearing.title");

        graphics.pose().pushPose();
        // Lifts the whole panel by 50 on the z axis.
        graphics.pose().translate(0, 0, 50);

        RenderSystem.enableBlend();
        // Fade reaches the textures through this colour, which is set back to 1 before the text;
        // the text's alpha goes in the top byte of its colour instead.
        graphics.setColor(1, 1, 1, fade);

        background.render(graphics, left, top);
        // Five row slots; unused ones are drawn empty.
        for (int i = 0; i < 5; i++) {
            // Slot i's background starts 16 pixels below the panel top, plus 22 for each earlier
            // row.
            int pipTop = top + 16 + ROW_HEIGHT * i;
            if (i < rows.size()) {
                rows.get(i).type().background.render(graphics, left, pipTop);
            } else {
                AllGuiTextures.SEQUENCER_EMPTY.render(graphics, left, pipTop);
            }
        }
        graphics.setColor(1, 1, 1, 1);

        graphics.drawString(
                font,
                label,
                left + (background.getWidth() - 8) / 2 - font.width(label) / 2,
                top + 4,
                0x592424 | ((int) (fade * 255) << 24),
                false
        );

        // At fade 1 this is 0xff000000 and at fade 0.5 it is 127 << 24; OR-ed with 0xffffee it
        // gives the text colour.
        int textAlpha = (int) (fade * 255) << 24;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            TurntableInstructionType type = row.type();
            // Text sits 25 pixels below the panel top plus the row offset, which is 9 below its
            // row background.
            int y = top + 26 + ROW_HEIGHT * i - 1;

            graphics.drawString(font, Component.translatable(type.translationKey), left + 36, y, 0xffffee | textAlpha, false);
            if (type.hasValueParameter) {
                String value = type.formatValue(row.value());
                // Centres the value on left + 102 by taking off half its width.
                graphics.drawString(font, value, left + 90 + 12 - font.width(value) / 2, y, 0xffffee | textAlpha, false);
            }
            if (type.hasSpeedParameter) {
                graphics.drawString(font, row.modifier().label, left + 127, y, 0xffffee | textAlpha, false);
            }
        }

        // Draw the outline above the texture and text.
        graphics.pose().translate(0, 0, 50);
        if (marked >= 0 && marked < rows.size()) {
            // Outline the marked row
            graphics.renderOutline(left + 28, top + 20 + ROW_HEIGHT * marked - 1, 126, 20, OUTLINE_COLOR);
        }

        graphics.pose().popPose();
    }
}
