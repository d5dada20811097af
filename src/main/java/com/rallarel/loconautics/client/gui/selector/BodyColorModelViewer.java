package com.rallarel.loconautics.client.gui.selector;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Body-and-colour variant of {@link PartModelViewer}, shared by the panel buttons and levers:
 * both pick a body, a colour, a style and options. Subclasses supply the drawing.
 */
public abstract class BodyColorModelViewer extends PartModelViewer {

    /**
     * All axes start at 0. options stays 0 unless a subclass sets it, as ButtonModelViewer does.
     */
    protected int body;

    protected int color;

    protected int style;

    protected int options;

    public void setBody(int body) {
        this.body = body;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    /** Sets every state axis and draws the icon in one call. */
    public void renderIconWith(GuiGraphics g, BlockState state, int body, int color, int style,
                               int options, int cx, int cy, int box) {
        // Every axis is set before drawing, so a shared instance carries nothing over from an
        // earlier icon.
        setState(state);
        setBody(body);
        setColor(color);
        setStyle(style);
        setOptions(options);
        renderIcon(g, cx, cy, box);
    }
}
