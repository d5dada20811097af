// Stand-in for Catnip: net.createmod.catnip.gui.element.GuiGameElement.
package net.createmod.catnip.gui.element;

public class GuiGameElement {
}
