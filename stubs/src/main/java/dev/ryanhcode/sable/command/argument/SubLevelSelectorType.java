// Stand-in for Sable: dev.ryanhcode.sable.command.argument.SubLevelSelectorType, the @ selectors for sub-levels.
package dev.ryanhcode.sable.command.argument;

import net.minecraft.network.chat.Component;

public enum SubLevelSelectorType {
    NEAREST('n', "The nearest sub-level"),
    VIEWED('v', "The sub-level you are looking at"),
    ALL('x', "Every sub-level");

    private final char selectorChar;
    private final String tooltip;

    SubLevelSelectorType(char selectorChar, String tooltip) {
        this.selectorChar = selectorChar;
        this.tooltip = tooltip;
    }

    public char getChar() {
        return this.selectorChar;
    }

    public Component getTooltip() {
        return Component.literal(this.tooltip);
    }
}
