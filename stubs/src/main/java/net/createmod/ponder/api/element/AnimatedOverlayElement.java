// Stand-in for Ponder: net.createmod.ponder.api.element.AnimatedOverlayElement, an overlay element that fades.
package net.createmod.ponder.api.element;

public interface AnimatedOverlayElement extends PonderOverlayElement {
    float getFade(float partialTicks);
}
