// Stand-in for Minecraft client: net.minecraft.client.gui.components.events.GuiEventListener.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and keyboard input; by default it takes none. */
public interface GuiEventListener {
    /**
     * The game's interface also has keyReleased and focus-navigation defaults; they are absent
     * here.
     */
    default void mouseMoved(double mouseX, double mouseY) {
    }

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
