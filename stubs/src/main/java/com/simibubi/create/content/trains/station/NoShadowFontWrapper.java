// Stand-in for Create: com.simibubi.create.content.trains.station.NoShadowFontWrapper.
package com.simibubi.create.content.trains.station;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A font that measures like the wrapped one (its text is drawn without shadow). */
public class NoShadowFontWrapper extends Font {
    /**
     * Only widths are forwarded here; Create's wrapper also forwards drawing.
     */
    private final Font wrapped;

    public NoShadowFontWrapper(Font wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public int width(String text) {
        return wrapped.width(text);
    }

    @Override
    public int width(Component text) {
        return wrapped.width(text);
    }
}
