// Stand-in for Ponder: net.createmod.ponder.api.element.PonderOverlayElement.
package net.createmod.ponder.api.element;

public class PonderOverlayElement {
}
