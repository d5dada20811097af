/*
 * Draws a non-interactive copy of the button part configure screen as a ponder overlay, steered
 * entirely by scene instructions. Every builder method here only queues a lambda with
 * addInstruction, so the shared fields change when the scene plays that step, not when the scene
 * is built. show restores defaults and fades in, hide only moves the fade target to zero, and the
 * scene-level reset restores defaults with the fade held at zero. drawDeferred reads the fields
 * each frame and draws the panel, model viewer, icon columns, buttons, label, frequency items and
 * the outlines of marked regions, in that order.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.client.gui.gauge.GaugePartColumn;
import com.rallarel.loconautics.client.gui.selector.ButtonModelViewer;
import com.rallarel.loconautics.client.gui.selector.SelectorOptionButtons;
import com.rallarel.loconautics.client.gui.selector.SelectorPanel;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelPartLayout;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Replica of the button part configure screen for ponder scenes.
 *
 * <p>Call {@code hide} / {@code show} / {@code mark} as ambient overlay instructions in a scene.
 * Hide fades the overall gui out.
 * Mark highlights a part of the tab.
 */
public final class PartGui extends AnimatedOverlayElementBase implements DeferredGui {

    /**
     * Opaque ARGB green used for every outline drawn around a marked region.
     */
    private static final int OUTLINE_COLOR = 0xFF7CE08A;
    /**
     * Side length in pixels of the outline drawn around each style arrow in rects.
     */
    private static final int ARROW = 10;

    /**
     * Regions of the gui that can be highlighted.
     */
    public enum Region {
        /**
         * Each constant maps to one or more outline rectangles in rects; OPTIONS maps to none when
         * the current style has no options.
         */
        LABEL, SIGNAL, VIEW, STYLE, BODY, COLOR, OPTIONS, INVERT, CONFIRM
    }

    /**
     * Reused across frames; drawDeferred pushes the current state, body, color, style and
     * effective options into it before each render.
     */
    private final ButtonModelViewer viewer = new ButtonModelViewer();
    /**
     * Two signal slots drawn as items on the panel. reset fills them with ItemStack.EMPTY so
     * drawDeferred can skip empty ones without null checks; a slot other than 0 or 1 makes the
     * frequency instruction throw ArrayIndexOutOfBoundsException when it runs.
     */
    private final ItemStack[] frequency = new ItemStack[2];
    /**
     * An EnumSet, so a region passed twice to mark yields one outline, and outlines are drawn in
     * declaration order.
     */
    private final Set<Region> marked = EnumSet.noneOf(Region.class);
    private int body;
    private int color;
    private int style;
    private int options;
    private boolean inverted;
    private String label = "";

    public static PartGui open() {
        return new PartGui();
    }

    private PartGui() {
        reset();
    }

    /**
     * Called from show and from the scene reset, so each showing or replay starts at body 3, color
     * 0, style 0, the button's default options, not inverted, an empty label, no marks and no
     * items.
     */
    private void reset() {
        Arrays.fill(frequency, ItemStack.EMPTY);
        marked.clear();

        body = 3;
        color = 0;
        style = 0;
        options = ButtonPart.DEFAULT_OPTIONS;
        inverted = false;
        label = "";
    }

    /** Part gui appears. */
    public void show(CreateSceneBuilder scene) {
        // Runs when the scene reaches this step: it clears whatever earlier steps set, registers
        // the element, and starts the fade at 0 chasing toward 1.
        scene.addInstruction(ponder -> {
            reset();
            ponder.addElement(this);
            setVisible(true);
            fade.startWithValue(0);
            fade.chase(1, 0.4, LerpedFloat.Chaser.EXP);
        });
    }

    /** Part gui hides. */
    public void hide(CreateSceneBuilder scene) {
        // Only the fade target changes; the element stays registered and its fields keep their
        // values, and drawDeferred stops drawing once fade drops below 0.0625.
        scene.addInstruction(ponder -> fade.chase(0, 0.4, LerpedFloat.Chaser.EXP));
    }

    /** Highlights the given tab regions; an empty call clears all marks. */
    public void mark(CreateSceneBuilder scene, Region... regions) {
        scene.addInstruction(ponder -> {
            // Clearing first makes each mark replace the previous marks instead of adding to them,
            // so a call with no regions leaves nothing outlined.
            marked.clear();
            marked.addAll(Arrays.asList(regions));
        });
    }

    /** Shows a frequency item in the given signal slot (0 or 1). */
    public void frequency(CreateSceneBuilder scene, int slot, ItemStack stack) {
        // Stores a copy made when the instruction runs, so later changes to the caller's stack do
        // not show.
        scene.addInstruction(ponder -> frequency[slot] = stack.copy());
    }

    /** Set the name label field. */
    public void label(CreateSceneBuilder scene, String text) {
        scene.addInstruction(ponder -> label = text);
    }

    /** Sets the chosen body icon. */
    public void body(CreateSceneBuilder scene, int value) {
        scene.addInstruction(ponder -> body = value);
    }

    /** Sets the chosen color icon. */
    public void color(CreateSceneBuilder scene, int value) {
        scene.addInstruction(ponder -> color = value);
    }

    /** Switches the body style. */
    public void style(CreateSceneBuilder scene, int value) {
        scene.addInstruction(ponder -> style = value);
    }

    /** Flips the given option toggle button. */
    public void toggleOption(CreateSceneBuilder scene, int option) {
        // The new mask is computed by the BUTTON style set from whatever options earlier steps
        // left, not from the defaults.
        scene.addInstruction(ponder -> options = PanelStyles.BUTTON.toggle(options, option));
    }

    /** Sets the invert toggle. */
    public void inverted(CreateSceneBuilder scene, boolean value) {
        scene.addInstruction(ponder -> inverted = value);
    }

    // deferred gui
    @Override
    public void tick(PonderScene scene) {
        // Advances the fade chaser each tick; without it the targets set by show and hide would
        // never be reached.
        fade.tickChaser();
    }

    @Override
    public void reset(PonderScene scene) {
        // Restores defaults and holds fade at 0 with a target of 0, so after a scene restart the
        // overlay stays invisible until a show instruction runs.
        reset();
        fade.startWithValue(0);
        fade.chase(0, 0.4, LerpedFloat.Chaser.EXP);
    }

    // drawn in drawDeferred instead
    @Override
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {}

    @Override
    public void drawDeferred(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {
        // Skips drawing when alpha is below 1/16 or when this scene is not the one on screen.
        if (fade < 0.0625f || screen.getActiveScene() != scene)
            return;

        GuiPonder.stamp();
        // Two fifths of the screen width minus 169, clamped to at least 4; e.g. width 480 gives
        // 192 - 169 = 23, width 400 gives -9, clamped to 4.
        int guiX = Math.max(4, (screen.width * 2) / 5 - 169);
        // Centres a 193-pixel tall area and lifts it by 10; e.g. height 300 gives 53 - 10 = 43.
        int guiY = (screen.height - 193) / 2 - 10;

        Font font = Minecraft.getInstance().font;
        // Both the viewer and the icon columns render with the locomotive gauge block's default
        // state.
        BlockState state = BoilerBlocks.LOCOMOTIVE_GAUGE.get().defaultBlockState();
        PanelStyleSet buttonStyle = PanelStyles.BUTTON;

        // masked decides whether the option buttons and the OPTIONS outline appear at all for this
        // style; effective is the mask passed to the model and icons, while the toggle buttons
        // show the raw options.
        boolean masked = buttonStyle.hasOptions(style);
        int effective = buttonStyle.effectiveOptions(options, style);

        // Fade as an alpha byte in the top 8 bits; e.g. fade 0.5 gives 127 << 24, OR'd into text
        // colors so text fades with the panel.
        int alpha = (int) (fade * 255.0f) << 24;

        // Everything is drawn inside this one pose, pushed back to z -60 and popped at the end;
        // later translations are relative to it.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, -60);
        RenderSystem.enableBlend();
        graphics.setColor(1, 1, 1, fade);

        SelectorPanel.blitPanel(graphics, guiX, guiY);
        SelectorPanel.blitSignalRow(graphics, guiX, guiY);
        SelectorPanel.blitStrip(graphics, guiX, guiY, SelectorPanel.LEFT_STRIP_X);
        SelectorPanel.blitStrip(graphics, guiX, guiY, SelectorPanel.RIGHT_STRIP_X);

        // Only the panel textures above take fade through the shader color; from here on elements
        // draw opaque unless their color carries alpha.
        graphics.setColor(1, 1, 1, 1);

        Component signal = Component.translatable("gui.loconautics.bind_frequency.signal");
        // Centres the caption inside SIGNAL_TEXT_W by adding half the leftover width.
        graphics.drawString(font, signal,
            guiX + SelectorPanel.SIGNAL_TEXT_X + (SelectorPanel.SIGNAL_TEXT_W - font.width(signal)) / 2,
            guiY + SelectorPanel.SIGNAL_TEXT_Y, 0xFFFFFF | alpha, true);

        viewer.setState(state);
        viewer.setBody(body);
        viewer.setColor(color);
        viewer.setStyle(style);
        viewer.setOptions(effective);
        SelectorPanel.renderViewer(graphics, viewer, guiX, guiY);

        // The viewer overlay goes a further 650 back in its own push and pop so that shift does
        // not reach the columns drawn next.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, -650);
        SelectorPanel.renderViewerOverlay(graphics, font, viewer, guiX, guiY);
        graphics.pose().popPose();

        // The body column varies the body id while keeping the chosen color, and the color column
        // varies the color id while keeping the chosen body; each lambda receives the slot id.
        int glassColor = color;
        int swatchBody = body;

        GaugePartColumn bodySlots = SelectorPanel.column(guiX, guiY, SelectorPanel.LEFT_STRIP_X,
            4,
            (gui, id, cx, cy, box) -> ButtonModelViewer.renderButtonIcon(gui, state, id, glassColor, style, effective, cx, cy, box));
        bodySlots.setSelected(body);
        bodySlots.render(graphics);

        GaugePartColumn colorSlots = SelectorPanel.column(guiX, guiY, SelectorPanel.RIGHT_STRIP_X,
            35,
            (gui, id, cx, cy, box) -> ButtonModelViewer.renderButtonIcon(gui, state, swatchBody, id, style, effective, cx, cy, box));
        colorSlots.setSelected(color);
        colorSlots.render(graphics);

        SelectorPanel.blitArrow(graphics, guiX + SelectorPanel.STYLE_PREV_X, guiY + SelectorPanel.STYLE_ARROW_Y, false, false);
        SelectorPanel.blitArrow(graphics, guiX + SelectorPanel.STYLE_NEXT_X, guiY + SelectorPanel.STYLE_ARROW_Y, true, false);

        SelectorPanel.renderStyleDots(graphics, guiX, guiY, buttonStyle.count(), style, -1);

        if (masked) {
            for (int optionIndex = 0; optionIndex < buttonStyle.optionCount(); optionIndex++) {
                // Option buttons sit 22 pixels apart from OPTION_X; e.g. index 2 sits at OPTION_X
                // + 44, lit by the raw options.
                int optionX = guiX + SelectorPanel.OPTION_X + optionIndex * 22;
                SelectorPanel.blitButton(graphics, optionX, guiY + SelectorPanel.OPTION_Y,
                    false, buttonStyle.isOn(options, optionIndex));
                SelectorOptionButtons.icon(buttonStyle.option(optionIndex).id())
                    .render(graphics, optionX + 1, guiY + SelectorPanel.OPTION_Y + 1);
            }
        }

        SelectorPanel.blitButton(graphics, guiX + SelectorPanel.INVERT_X, guiY + SelectorPanel.INVERT_Y,
            false, inverted);
        AllIcons.I_FLIP.render(graphics, guiX + SelectorPanel.INVERT_X + 1, guiY + SelectorPanel.INVERT_Y + 1);
        SelectorPanel.blitButton(graphics, guiX + SelectorPanel.CONFIRM_X, guiY + SelectorPanel.CONFIRM_Y, false, false);
        AllIcons.I_CONFIRM.render(graphics, guiX + SelectorPanel.CONFIRM_X + 1, guiY + SelectorPanel.CONFIRM_Y + 1);

        // label, centered as a group
        Component shown = label.isEmpty()
            ? Component.translatable("gui.loconautics.selector.label.empty").withStyle(ChatFormatting.DARK_GRAY)
            : Component.literal(label);

        // Label width is capped at 200 and the label, a 5-pixel gap and the 9-pixel rename icon
        // are centred on guiX + 169; e.g. width 60 gives labelX = guiX + 169 - 37 = guiX + 132.
        int maxWidth = Math.min(font.width(shown), 200);
        int labelX = guiX + 169
            - (maxWidth + 9 + 5) / 2;
        graphics.drawString(font, shown, labelX, guiY + 3 + 1, 0xFF404040, false);

        // The rename icon follows the capped width, so a long label can run under it.
        SelectorPanel.blitRename(graphics, labelX + maxWidth + 5, guiY + 3, false);

        // items on top of the panel
        graphics.pose().translate(0, 0, 50);

        // Slot offsets indexed like frequency; items are drawn 50 further forward so they sit on
        // top of the panel.
        int[] slotX = { PanelPartLayout.GHOST_ONE_X, PanelPartLayout.GHOST_TWO_X };
        for (int i = 0; i < frequency.length; i++) {
            if (!frequency[i].isEmpty())
                graphics.renderItem(frequency[i], guiX + slotX[i], guiY + PanelPartLayout.GHOST_Y);
        }

        // Outlines come last so they stay visible over items and icons.
        for (Region region : marked) {
            for (int[] area : rects(region, buttonStyle.optionCount(), masked))
                graphics.renderOutline(guiX + area[0], guiY + area[1], area[2], area[3], OUTLINE_COLOR);
            
        }

        graphics.pose().popPose();
    }

    /**
     * Returns {x, y, width, height} rectangles relative to the gui origin; STYLE yields both
     * arrows and the dot row, and OPTIONS is 22 wide per option (3 options give 66) or empty when
     * the style has none.
     */
    private static int[][] rects(Region region, int optionCount, boolean masked) {
        // Button outlines use s + 2, giving 20-pixel squares.
        int s = 18;
        return switch (region) {
            case LABEL -> new int[][] { { 0, 0, 339, 15 } };
            case SIGNAL -> new int[][] { { 151, 23, 172, 30 } };
            case VIEW -> new int[][] { { 34, 43, 92, 92 } };
            case STYLE -> new int[][] {
                { 20, 84, ARROW, ARROW },
                { 130, 84, ARROW, ARROW },
                { 64, 139, 32, 10 } };
            case BODY -> new int[][] { { 185, 72, 40, 82 } };
            case COLOR -> new int[][] { { 249, 72, 40, 82 } };
            case OPTIONS -> masked
                ? new int[][] { { 26, 168, optionCount * 22, s + 2 } }
                : new int[0][0];
            case INVERT -> new int[][] { { 4, 168, s + 2, s + 2 } };
            case CONFIRM -> new int[][] { { 313, 168, s + 2, s + 2 } };
        };
    }
}
