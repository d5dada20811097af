// Stand-in for Catnip: net.createmod.catnip.config.ui.ConfigScreenList, the rows of a config screen.
package net.createmod.catnip.config.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class ConfigScreenList {
    private final List<Entry> entries = new ArrayList<>();

    public List<Entry> children() {
        return entries;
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
