// Stand-in for Minecraft client: net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: it keeps its text, cursor and selection, and edits them on typed keys. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
    }

    private void moveCursorTo(int position, boolean select) {
        cursorPos = Math.clamp(position, 0, value.length());
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    /** Replaces the selection (or inserts at the cursor) with text, within the length limit and the filter. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String edited = value.substring(0, start) + inserted + value.substring(end);
        if (filter.test(edited)) {
            value = edited;
            moveCursorTo(start + inserted.length(), false);
            onValueChange(value);
        }
    }

    private void deleteChars(int offset) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int start = Math.clamp(Math.min(cursorPos, cursorPos + offset), 0, value.length());
        int end = Math.clamp(Math.max(cursorPos, cursorPos + offset), 0, value.length());
        String edited = value.substring(0, start) + value.substring(end);
        if (start != end && filter.test(edited)) {
            value = edited;
            moveCursorTo(start, false);
            onValueChange(value);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused() || !active) {
            return false;
        }
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Only these keys are handled; the game also takes Ctrl+A, C, V and X, and with Ctrl held
        // it moves and deletes by words.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A character that may stand in text (not a control character, not the section sign) is typed at the cursor. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !active) {
            return false;
        }
        // The game also drops the character when the box is set not editable; this stub has no
        // such setting.
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? -1 : -6250336);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, -16777216);
        }
        // Draws the whole value from its first character; the game scrolls the text to keep the
        // cursor in view and also draws the cursor and the selection.
        graphics.drawString(font, value, bordered ? getX() + 4 : getX(), bordered ? getY() + (height - 8) / 2 : getY(), textColor);
    }
}
