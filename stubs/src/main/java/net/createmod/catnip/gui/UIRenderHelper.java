// Stand-in for Catnip: net.createmod.catnip.gui.UIRenderHelper; stretched textures are not drawn here.
package net.createmod.catnip.gui;

import net.minecraft.client.gui.GuiGraphics;

public class UIRenderHelper {
    /**
     * Draws nothing, unlike Catnip's.
     */
    public static void drawStretched(GuiGraphics graphics, int left, int top, int w, int h, int z,
                                     TextureSheetSegment texture) {
    }
}
