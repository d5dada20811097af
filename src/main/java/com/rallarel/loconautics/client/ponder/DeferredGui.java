package com.rallarel.loconautics.client.ponder;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

/** Implemented by overlay elements that draw in a separate pass. */
public interface DeferredGui {

    /**
     * Takes the same arguments as an overlay element's render, so an element can move its drawing
     * here unchanged.
     */
    void drawDeferred(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade);
}
