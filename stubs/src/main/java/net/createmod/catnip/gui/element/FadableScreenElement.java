// Stand-in for Catnip: net.createmod.catnip.gui.element.FadableScreenElement.
package net.createmod.catnip.gui.element;

public class FadableScreenElement {
}
