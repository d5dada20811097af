// Stand-in for Catnip: net.createmod.catnip.config.ui.ConfigScreenList, the rows of a config screen.
package net.createmod.catnip.config.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A list of rows, one under the other; a row is drawn at its place and a click goes to the widgets of the rows. */
public class ConfigScreenList extends AbstractWidget {
    private static final int ROW_HEIGHT = 50;
    private final List<Entry> entries = new ArrayList<>();

    public ConfigScreenList(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public List<Entry> children() {
        return entries;
    }

    public void tick() {
        entries.forEach(Entry::tick);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        for (int i = 0; i < entries.size(); i++) {
            int y = getY() + i * ROW_HEIGHT;
            boolean hovered = mouseY >= y && mouseY < y + ROW_HEIGHT && isMouseOver(mouseX, mouseY);
            entries.get(i).render(graphics, i, y, getX(), width, ROW_HEIGHT, mouseX, mouseY, hovered, partialTicks);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Offers the click to every row's widgets in turn, not only the row under the mouse as
        // Minecraft's selection lists do.
        for (Entry entry : List.copyOf(entries))
            for (GuiEventListener listener : entry.listeners)
                if (listener.mouseClicked(mouseX, mouseY, button))
                    return true;
        return false;
    }

    public abstract static class Entry {
        protected final List<GuiEventListener> listeners = new ArrayList<>();

        public void tick() {
        }

        public void render(GuiGraphics graphics, int index, int y, int x, int width, int height, int mouseX,
                           int mouseY, boolean hovered, float partialTicks) {
        }
    }

    public static class LabeledEntry extends Entry {
        protected final String label;

        public LabeledEntry(String label) {
            this.label = label;
        }

        protected int getLabelWidth(int totalWidth) {
            return totalWidth;
        }
    }
}
