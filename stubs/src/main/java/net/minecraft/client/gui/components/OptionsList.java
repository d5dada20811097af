// Stand-in for Minecraft client: net.minecraft.client.gui.components.OptionsList.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of option rows; each row holds its own widgets. Rows are {@value #ROW_HEIGHT}
 * px apart from the list's top (less the scroll), each row's widgets side by side, centred as a
 * group; before a frame or a click the widgets are put in their places, so a click on a widget
 * reaches it, and the widget clicked takes the keys and typed characters.
 */
public class OptionsList extends AbstractWidget implements ContainerEventHandler {
    private static final int ROW_HEIGHT = 25;
    private static final int GAP = 10;

    private final List<ContainerEventHandler> children = new ArrayList<>();
    private double scrollAmount;
    private GuiEventListener focusedWidget;

    public OptionsList(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    @Override
    public List<ContainerEventHandler> children() {
        return children;
    }

    /** Each row's widgets go to their row, centred on the list. */
    private void positionRows() {
        int y = getY() + 4 - (int) scrollAmount;
        for (ContainerEventHandler row : children) {
            List<AbstractWidget> widgets = new ArrayList<>();
            for (GuiEventListener child : row.children()) {
                if (child instanceof AbstractWidget widget) {
                    widgets.add(widget);
                }
            }
            int total = widgets.stream().mapToInt(AbstractWidget::getWidth).sum() + GAP * Math.max(0, widgets.size() - 1);
            int x = getX() + (width - total) / 2;
            for (AbstractWidget widget : widgets) {
                widget.setX(x);
                widget.setY(y);
                x += widget.getWidth() + GAP;
            }
            y += ROW_HEIGHT;
        }
    }

    private int maxScroll() {
        return Math.max(0, children.size() * ROW_HEIGHT + 8 - height);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the row widgets are drawn; the game also draws the list's background and
        // separators, and a scrollbar when the rows overflow.
        positionRows();
        for (ContainerEventHandler row : children) {
            for (GuiEventListener child : row.children()) {
                // A widget that is only partly inside the list is drawn whole, with no scissor;
                // the game clips rows to the list's area.
                if (child instanceof AbstractWidget widget && widget.getY() + widget.getHeight() > getY() && widget.getY() < getY() + height) {
                    widget.render(graphics, mouseX, mouseY, partialTick);
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // There is no scrollbar to grab here: a click reaches only the row widgets, and the list
        // scrolls by the wheel alone.
        positionRows();
        for (ContainerEventHandler row : List.copyOf(children)) {
            for (GuiEventListener child : List.copyOf(row.children())) {
                if (child.mouseClicked(mouseX, mouseY, button)) {
                    focus(child);
                    return true;
                }
            }
        }
        return false;
    }

    private void focus(GuiEventListener child) {
        if (focusedWidget != null && focusedWidget != child) {
            focusedWidget.setFocused(false);
        }
        focusedWidget = child;
        child.setFocused(true);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focusedWidget != null && focusedWidget.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scrollAmount = Math.clamp(scrollAmount - scrollY * ROW_HEIGHT / 2.0, 0, maxScroll());
        positionRows();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return focusedWidget != null && focusedWidget.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focusedWidget != null && focusedWidget.charTyped(codePoint, modifiers);
    }
}
