package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panelgauge.GaugeCompat;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Scroll selector over the gauge compatibility entries. Shows a blinking hint until it has been
 * scrolled a few times, and a two-panel tooltip: the entry list and the current entry's blocks.
 */
public class GaugeCompatButton extends SelectionScrollInput {

    /** Blink period of the hint mark, in ms per half cycle. */
    private static final int BLINK_MS = 450;

    /** Scrolls after which the hint counts as seen. */
    private static final int STEPS_TO_HIDE_HINT = 3;

    /** Vertical offset added to each tooltip panel's position. */
    private static final int TOOLTIP_OFFSET = 12;
    /** Tooltip panel padding. */
    private static final int TOOLTIP_PAD = 3;
    /** The gap between the two stacked panels. */
    private static final int TOOLTIP_GAP = 8;

    /**
     * The option index used by state and getState() indexes this list. The names below must be
     * built in the same order, and the list must not be empty when the tooltip is drawn.
     */
    private final List<GaugeCompat.Entry> entries = GaugeCompat.sorted();
    private final List<Component> modLines = new ArrayList<>();
    private final String hintId;

    private int scrolls;

    public GaugeCompatButton(int x, int y, String hintId) {
        super(x, y, 18, 18);
        this.hintId = hintId;

        List<Component> names = new ArrayList<>();
        for (GaugeCompat.Entry entry : entries) {
            // Entries that are not installed are listed in dark grey.
            names.add(Component.literal(entry.name()).withStyle(entry.installed()
                    ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY));
        }
        forOptions(names);
        titled(Component.translatable("gui.loconautics.selector.compat"));
        calling(value -> {
            // Counts scrolls on this button instance only. After the third, the hint is stored as
            // seen, and the stored mark outlasts the count.
            if (++scrolls >= STEPS_TO_HIDE_HINT) {
                ClientSeenHints.markSeen(hintId);
            }
        });
    }

    @Override
    public void doRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        isHovered = isMouseOver(mouseX, mouseY);
        SelectorPanel.blitButton(graphics, getX(), getY(), isHovered, false);
        AllIcons.I_SEND_AND_RECEIVE.render(graphics, getX() + 1, getY() + 1);

        // The mark shows for 450 ms, then hides for 450 ms. It is shown while millis / 450 is
        // even, for example 0–449 shown and 450–899 hidden.
        if (!ClientSeenHints.seen(hintId) && (System.currentTimeMillis() / BLINK_MS) % 2 == 0) {
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 200);//keeps the mark above the icon
            graphics.drawString(Minecraft.getInstance().font, "!",
                    getX() + width - 5, getY() - 1, 0xFFFFFF55, true);
            graphics.pose().popPose();
        }
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
    }

    /** Builds the entry list panel into {@code modLines} instead of the base tooltip. */
    @Override
    protected void updateTooltip() {
        toolTip.clear();
        //may run from the base constructor, before the title or modLines exist
        if (title == null || modLines == null) {
            return;
        }
        modLines.clear();
        modLines.add(title.plainCopy().withStyle(style -> style.withColor(HEADER_RGB.getRGB())));
        for (int i = 0; i < options.size(); i++) {
            modLines.add(Component.empty()
                    .append(i == state ? "-> " : "> ")
                    .append(options.get(i))
                    .withStyle(i == state ? ChatFormatting.WHITE : ChatFormatting.GRAY));
        }
        modLines.add(Component.translatable("gui.loconautics.selector.compat.view")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** Height of a tooltip panel with the given number of lines. */
    private static int tooltipHeight(int lines) {
        // 10 per line, 2 more when there is more than one line, plus 6 of border. For example, 3
        // lines gives 30 + 2 + 6 = 38.
        return lines * 10 + (lines > 1 ? 2 : 0) + 6;
    }

    /** Draws one tooltip panel with its top at the given position. */
    private void renderAt(GuiGraphics graphics, Font font, List<Component> lines, int mouseX, int top) {
        graphics.renderComponentTooltip(font, lines, mouseX, top + TOOLTIP_PAD + TOOLTIP_OFFSET);
    }

    public void renderTooltips(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return;
        }
        GaugeCompat.Entry current = entries.get(getState());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(current.name()).withStyle(style -> style.withColor(HEADER_RGB.getRGB())));
        if (!current.installed()) {
            lines.add(Component.translatable("gui.loconautics.selector.compat.missing")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        for (String block : current.blocks()) {
            lines.add(Component.literal("> " + block).withStyle(current.installed()
                    ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
        }
        //sized for the tallest entry so the stack doesn't move when the selection changes
        int tallest = 0;
        for (GaugeCompat.Entry entry : entries) {
            // The second panel holds the name line and the blocks, plus the missing line when not
            // installed, hence +1 or +2.
            tallest = Math.max(tallest, entry.blocks().size() + (entry.installed() ? 1 : 2));
        }
        int firstHeight = tooltipHeight(modLines.size());
        // Centres both panels and the gap between them on the button's vertical middle.
        int top = getY() + height / 2
                - (firstHeight + TOOLTIP_GAP + tooltipHeight(tallest)) / 2;
        graphics.pose().pushPose();
        // z 800 lifts both panels above the rest of the screen.
        graphics.pose().translate(0, 0, 800);
        renderAt(graphics, font, modLines, mouseX, top);
        renderAt(graphics, font, lines, mouseX, top + firstHeight + TOOLTIP_GAP);
        graphics.pose().popPose();
    }
}
