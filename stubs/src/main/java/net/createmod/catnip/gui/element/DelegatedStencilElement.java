// Stand-in for Catnip: net.createmod.catnip.gui.element.DelegatedStencilElement.
package net.createmod.catnip.gui.element;

public class DelegatedStencilElement {
}
