// Stand-in for Ponder: net.createmod.ponder.enums.PonderGuiTextures, textures of the ponder and config screens.
package net.createmod.ponder.enums;

import net.createmod.catnip.gui.element.DelegatedStencilElement;

public enum PonderGuiTextures {
    ICON_CONFIG_OPEN;

    public DelegatedStencilElement asStencil() {
        // The element is made with no arguments and is not tied to this texture, while Ponder's
        // stencil draws the icon.
        return new DelegatedStencilElement();
    }
}
